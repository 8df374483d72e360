/*
 * Holds one setting row for SectionedAdapter: its name, image resource, whether the image is
 * shown, an optional text label and a flag that greys the name.
 */
package life.axis.axisblinds.control.UI;

public class SettingItem {

	String item;
	int imageId;
	/**
	 * An empty string, set by two of the constructors, means no text label, so the adapter shows
	 * the image.
	 */
	String iconName;

	Boolean editbutton;
	boolean changeColor;

	public SettingItem(String name, boolean edit, int imgid) {

		item = name;
		editbutton = edit;
		imageId = imgid;
		changeColor = false;
		iconName = "";
	}
	public SettingItem(String name, boolean edit, int imgid,String icon) {

		item = name;
		editbutton = edit;
		imageId = imgid;
		changeColor = false;
		iconName = icon;
	}

	public SettingItem(String name, boolean edit, int imgid,boolean changecolor_value) {

		item = name;
		editbutton = edit;
		imageId = imgid;
		changeColor = changecolor_value;
		iconName = "";
	}

	public String getName() {
		return item;
	}
	public String getIconName() {
		return iconName;
	}

	public void setName(String name_item) {
		item = name_item;
	}
	public void setIconName(String name_icon) {
		iconName = name_icon;
	}

	public int getImageId() {
		return imageId;
	}

	public Boolean geteditenable() {
		return editbutton;
	}

	public Boolean getChangeColorValue() {
		return changeColor;
	}

}
