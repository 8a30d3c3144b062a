/*
 * Holds the app config as plain strings, including the customer and web URLs, texts such as tips
 * and about, and the version fields. MySelfFragment parses it from the "ele_config_info"
 * preference and reads web_url, customer and version through getData().
 */
package io.github.alrerel.igniter.model;

public class SysConfigResult extends BaseModel<SysConfigResult> {
    private String customer;
    private String swiper;
    private String tips;
    private String xieyi;
    private String yinsi;
    private String about;
    private String version_url;
    /**
     * Compared in MySelfFragment as a decimal long against the installed version code, so it must
     * be digits only; "7" against installed 5 marks an update.
     */
    private String version;
    private String web_url;

    public String getWeb_url() {
        return web_url;
    }

    public void setWeb_url(String web_url) {
        this.web_url = web_url;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getSwiper() {
        return swiper;
    }

    public void setSwiper(String swiper) {
        this.swiper = swiper;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public String getXieyi() {
        return xieyi;
    }

    public void setXieyi(String xieyi) {
        this.xieyi = xieyi;
    }

    public String getYinsi() {
        return yinsi;
    }

    public void setYinsi(String yinsi) {
        this.yinsi = yinsi;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public String getVersion_url() {
        return version_url;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVersion_url(String version_url) {
        this.version_url = version_url;
    }
}
