// Stand-in for the platform's PreparePropertysEventArgs: fields an operation asks to be loaded
// (the in-memory objects always carry all of them).
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
