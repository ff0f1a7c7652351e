// Part of the RongCloud IMKit/IMLib replacement: the module registered by default: pictures, a place
// and files.
package io.rong.imkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.rong.imkit.emoticon.IEmoticonTab;
import io.rong.imkit.plugin.DefaultLocationPlugin;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.plugin.ImagePlugin;
import io.rong.imkit.widget.provider.FilePlugin;
import io.rong.imlib.model.Conversation;

public class DefaultExtensionModule implements IExtensionModule {

    @Override
    public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType) {
        return Arrays.<IPluginModule>asList(new ImagePlugin(), new DefaultLocationPlugin(), new FilePlugin());
    }

    @Override
    public List<IEmoticonTab> getEmoticonTabs() {
        // Always empty here; IMKit's default module supplies an emoji tab.
        return new ArrayList<>();
    }
}
