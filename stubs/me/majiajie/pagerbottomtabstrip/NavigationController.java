// Stand-in for the PagerBottomTabStrip library (not served by any registry): controls the tab items of a PageNavigationView.
package me.majiajie.pagerbottomtabstrip;

import java.util.List;

import me.majiajie.pagerbottomtabstrip.item.BaseTabItem;

public class NavigationController {
    private final List<BaseTabItem> items;

    NavigationController(List<BaseTabItem> items) {
        this.items = items;
    }

    public void setSelect(int index) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setChecked(i == index);
        }
    }

    public int getItemCount() {
        return items.size();
    }

    public void setHasMessage(int index, boolean hasMessage) {
        items.get(index).setHasMessage(hasMessage);
    }

    public void setMessageNumber(int index, int number) {
        items.get(index).setMessageNumber(number);
    }
}
