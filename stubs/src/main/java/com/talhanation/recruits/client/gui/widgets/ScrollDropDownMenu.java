// Stand-in for the Recruits mod: com.talhanation.recruits.client.gui.widgets.ScrollDropDownMenu (only what Draroza calls).
package com.talhanation.recruits.client.gui.widgets;

public class ScrollDropDownMenu<T> extends net.minecraft.client.gui.components.AbstractWidget {
}
