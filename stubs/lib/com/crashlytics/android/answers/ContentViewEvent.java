// Stand-in for Fabric's com.crashlytics.android.answers.ContentViewEvent: a content name, type and id.
package com.crashlytics.android.answers;

/**
 * Only stores name, type and id, with no custom attributes, unlike Fabric's event.
 */
public class ContentViewEvent {

    private String name, type, id;

    public ContentViewEvent putContentName(String name) {
        this.name = name;
        return this;
    }

    public ContentViewEvent putContentType(String type) {
        this.type = type;
        return this;
    }

    public ContentViewEvent putContentId(String id) {
        this.id = id;
        return this;
    }

    @Override
    public String toString() {
        return "{name=" + name + ", type=" + type + ", id=" + id + "}";
    }
}
