/*
 * Declares one callback that receives a title string and an int position.
 */
package textbanner.build;

public interface TextBannerItemListener {
    void onItemClick(String title, int position);
}
