/*
 * Holds one mass-send message as four plain strings (title, id, content, time) and a list of
 * target ids, each reached through a getter and setter that do no checks or copying.
 */
package com.fenvitro.beework.wsd.MassSend;

import java.util.List;

/**
 * 群发消息类
 */
public class MassSendMessage {
    String title;
    String id;
    String content;
    String time;
    List<String> targetIds;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * The accessor names differ from the field name, but they read and write `targetIds`; the list
     * is kept by reference, so changes to the caller's list show up here.
     */
    public List<String> getmTargerIds() {
        return targetIds;
    }

    public void setmTargerIds(List<String> targetIds) {
        this.targetIds = targetIds;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
