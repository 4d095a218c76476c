/*
 * Lists the header fields the agent-pay services use, in a fresh mutable list on each call, so
 * callers may add to it.
 */
package kd.fi.cas.business.opservice.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 代发单服务
 */
public class AgentPayServiceHelper {

    /**
     * 代发单服务读写的单头字段
     */
    public static List<String> getSelector() {
        return new ArrayList<>(Arrays.asList("currency", "exchangerate", "payquotation", "payamount", "localamt",
                "actpayamount"));
    }
}
