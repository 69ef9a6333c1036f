/*
 * Plain data holder for one earnings record; fields are filled by the caller and not checked here.
 */
package unnamed;

/**
 * 一条推广收益明细（type 1 直推、2 代理、3 奖励；金额单位为分）。
 */
public class PromotionInfo {
    public int id;
    public int type;
    public boolean first;
    public String period;
    public int level;
    public int amount;
    public int count;
    public int income;
    public long time;
}
