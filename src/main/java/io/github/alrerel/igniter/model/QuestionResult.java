package io.github.alrerel.igniter.model;

import java.util.List;

/**
 * FAQ of "question": data is the list of entries.
 */
public class QuestionResult extends BaseModel<List<QuestionResult>> {
    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
