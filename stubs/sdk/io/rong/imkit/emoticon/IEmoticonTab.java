// Part of the RongCloud IMKit/IMLib replacement: a tab of the emoticon board (this kit's input bar
// has no emoticon board, so it asks for none).
package io.rong.imkit.emoticon;

public interface IEmoticonTab {
}
