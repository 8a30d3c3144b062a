package io.github.alrerel.igniter.model;

import java.util.List;

/**
 * Recommended links of "linklist": data is the list of links.
 */
public class RecModel extends BaseModel<List<RecModel>> {
    private String name;
    private String content;
    private String icon;
    private String url;

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public String getIcon() {
        return icon;
    }

    public String getUrl() {
        return url;
    }
}
