/*
 * Carries a recharge response: the vip and svp VipModel entries and the pay_way list of
 * PayWayModel. It also has whatever BaseModel supplies when parameterized with this class.
 */
package io.github.alrerel.igniter.model;

import java.util.List;

public class RechargeResult extends BaseModel<RechargeResult> {

    private VipModel vip;
    private VipModel svp;
    private List<PayWayModel> pay_way;

    public VipModel getVip() {
        return vip;
    }

    public void setVip(VipModel vip) {
        this.vip = vip;
    }

    public VipModel getSvp() {
        return svp;
    }

    public void setSvp(VipModel svp) {
        this.svp = svp;
    }

    public List<PayWayModel> getPay_way() {
        return pay_way;
    }

    public void setPay_way(List<PayWayModel> pay_way) {
        this.pay_way = pay_way;
    }
}
