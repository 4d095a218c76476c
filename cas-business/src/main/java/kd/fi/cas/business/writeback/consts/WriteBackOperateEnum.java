/*
 * Operations passed to write-back consumers, which choose how the source bills change.
 */
package kd.fi.cas.business.writeback.consts;

/**
 * 回写操作：保存占用、删除释放、提交校验
 */
public enum WriteBackOperateEnum {
    SAVE,
    DELETE,
    SUBMITVALIDATE
}
