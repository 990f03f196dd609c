package app.callscreen;

/**
 * 匹配结果
 */
public enum MatchResult {

    /** 匹配成功 */
    MATCHED,

    /** 匹配失败 */
    NOT_MATCHED,

    /** 不可用 */
    UNAVAILABLE

}
