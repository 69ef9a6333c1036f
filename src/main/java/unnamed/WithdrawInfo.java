/*
 * Plain serializable data holder for one withdrawal record; its public fields are read and written
 * directly, with no validation.
 */
package unnamed;

import java.io.Serializable;

/**
 * 一条提现记录（type 1 为 USDT、2 为支付宝；金额单位为分）。
 */
public class WithdrawInfo implements Serializable {
    public String orderId;
    public int type;
    public String address;
    public double coinAmount;
    public int coinType;
    public double rate;
    public String unit;
    public int status;
    public long time;
    public int amount;
}
