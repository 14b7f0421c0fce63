/*
 * Holds one widget's style: colors, a cover flag, a name, the widget key, and up to five text
 * groups of font, size, color, line, italic and bold. The key decides how many groups are present:
 * two for most keys, more for the names given by the Widget4x1_1, Widget4x1_2 and Widget4x2
 * companions, and all five only for Widget4x2's. Values move between SharedPreferences, a database
 * row, a Parcel and copies. Each of these paths checks the key with the same two predicates, so
 * the key must be non-null and set before any of them runs.
 */
package io.landaria.player.Datas;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import io.landaria.player.Helpers.AppLogger;
import io.landaria.player.Widgets.Widget4x1_1;
import io.landaria.player.Widgets.Widget4x1_2;
import io.landaria.player.Widgets.Widget4x2;

public class WidgetPrefData implements Parcelable, Cloneable {

    public int backgroundColor;
    public int iconsColor;
    public int artColor;
    public String widgetName;
    /**
     * key is both the suffix of every preference name and the selector of the optional groups.
     * widgetName is a display title that is never saved to preferences or read from them.
     */
    public String key;

    public int textFont0;
    public int textSize0;
    public int textColor0;
    public int textLine0;
    public boolean textItalic0;
    public boolean textBold0;

    public int textFont1;
    public int textSize1;
    public int textColor1;
    public int textLine1;
    public boolean textItalic1;
    public boolean textBold1;

    public boolean textBold2;
    public int textColor2;
    public int textFont2;
    public int textSize2;
    public int textLine2;
    public boolean textItalic2;

    public boolean textBold3;
    public int textColor3;
    public int textFont3;
    public int textSize3;
    public int textLine3;
    public boolean textItalic3;

    public boolean textBold4;
    public int textColor4;
    public int textFont4;
    public int textSize4;
    public int textLine4;
    public boolean textItalic4;

    public boolean coverShow;

    /**
     * True only for Widget4x2's widget or variant name. Every such key also passes
     * hasSecondTextGroup, so the nested checks below reach this test only after the outer one has
     * passed.
     */
    public static boolean hasThirdTextGroup(String key) {
        return key.equals(Widget4x2.Companion.getWidgetName())
                || key.equals(Widget4x2.Companion.getVariantName());
    }

    /**
     * True for the widget or variant name of any of the three widget classes. key.equals throws on
     * a null key.
     */
    public static boolean hasSecondTextGroup(String key) {
        return key.equals(Widget4x1_1.Companion.getWidgetName())
                || key.equals(Widget4x1_2.Companion.getWidgetName())
                || key.equals(Widget4x2.Companion.getWidgetName())
                || key.equals(Widget4x1_1.Companion.getVariantName())
                || key.equals(Widget4x1_2.Companion.getVariantName())
                || key.equals(Widget4x2.Companion.getVariantName());
    }

    /**
     * Leaves every field at zero, false or null, key included, so key must be assigned before
     * parceling or saving.
     */
    public WidgetPrefData() {
    }

    /**
     * key is assigned first because loadFrom appends it to every preference name. The title is set
     * after loading and is never stored.
     */
    public WidgetPrefData(SharedPreferences sp, String key) {
        this.key = key;
        loadFrom(sp);
        // The title under which these settings are offered when no preset is saved.
        widgetName = "Default";
    }

    /**
     * Reads back what writeToParcel wrote, in the same order. key is read before the groups
     * because it decides whether groups 2, 3 and 4 follow: for a Widget4x2 key all five groups are
     * present, and for a key outside both lists only groups 0 and 1.
     */
    private WidgetPrefData(Parcel in) {
        backgroundColor = in.readInt();
        iconsColor = in.readInt();
        artColor = in.readInt();

        coverShow = in.readByte() == 1;

        widgetName = in.readString();
        key = in.readString();

        textFont0 = in.readInt();
        textSize0 = in.readInt();
        textColor0 = in.readInt();
        textLine0 = in.readInt();
        textItalic0 = in.readByte() != 0;
        textBold0 = in.readByte() != 0;

        textFont1 = in.readInt();
        textSize1 = in.readInt();
        textColor1 = in.readInt();
        textLine1 = in.readInt();
        textItalic1 = in.readByte() != 0;
        textBold1 = in.readByte() != 0;

        // A key outside both lists ends the read after group 1, leaving the later fields at zero
        // and false.
        if (hasSecondTextGroup(key)) {
            textFont2 = in.readInt();
            textSize2 = in.readInt();
            textColor2 = in.readInt();
            textLine2 = in.readInt();
            textItalic2 = in.readByte() != 0;
            textBold2 = in.readByte() != 0;

            if (hasThirdTextGroup(key)) {
                textFont3 = in.readInt();
                textSize3 = in.readInt();
                textColor3 = in.readInt();
                textLine3 = in.readInt();
                textItalic3 = in.readByte() != 0;
                textBold3 = in.readByte() != 0;

                textFont4 = in.readInt();
                textSize4 = in.readInt();
                textColor4 = in.readInt();
                textLine4 = in.readInt();
                textItalic4 = in.readByte() != 0;
                textBold4 = in.readByte() != 0;
            }
        }
    }

    /**
     * Rebuilds instances through the private Parcel constructor.
     */
    public static final Creator<WidgetPrefData> CREATOR = new Creator<WidgetPrefData>() {
        @Override
        public WidgetPrefData createFromParcel(Parcel in) {
            return new WidgetPrefData(in);
        }

        @Override
        public WidgetPrefData[] newArray(int size) {
            return new WidgetPrefData[size];
        }
    };

    /**
     * The key comes from the caller, not from the row. Column 0 is the name and column 1 is not
     * read. Columns 2 to 5 are background, art, icons and the cover flag. Text group n starts at
     * column 6 + 6n in the order bold, color, font, size, line, italic, so group 4 spans columns
     * 30 to 35. Booleans are true only when the int is exactly 1.
     */
    public WidgetPrefData(Cursor cursor, String key) {
        this.widgetName = cursor.getString(0);
        this.key = key;

        this.backgroundColor = cursor.getInt(2);
        this.artColor = cursor.getInt(3);
        this.iconsColor = cursor.getInt(4);
        this.coverShow = cursor.getInt(5) == 1;

        this.textBold0 = cursor.getInt(6) == 1;
        this.textColor0 = cursor.getInt(7);
        this.textFont0 = cursor.getInt(8);
        this.textSize0 = cursor.getInt(9);
        this.textLine0 = cursor.getInt(10);
        this.textItalic0 = cursor.getInt(11) == 1;

        this.textBold1 = cursor.getInt(12) == 1;
        this.textColor1 = cursor.getInt(13);
        this.textFont1 = cursor.getInt(14);
        this.textSize1 = cursor.getInt(15);
        this.textLine1 = cursor.getInt(16);
        this.textItalic1 = cursor.getInt(17) == 1;

        // Columns past 17 are read only when the key has those groups; for other keys the later
        // groups stay at zero and false.
        if (hasSecondTextGroup(key)) {
            this.textBold2 = cursor.getInt(18) == 1;
            this.textColor2 = cursor.getInt(19);
            this.textFont2 = cursor.getInt(20);
            this.textSize2 = cursor.getInt(21);
            this.textLine2 = cursor.getInt(22);
            this.textItalic2 = cursor.getInt(23) == 1;

            if (hasThirdTextGroup(key)) {
                this.textBold3 = cursor.getInt(24) == 1;
                this.textColor3 = cursor.getInt(25);
                this.textFont3 = cursor.getInt(26);
                this.textSize3 = cursor.getInt(27);
                this.textLine3 = cursor.getInt(28);
                this.textItalic3 = cursor.getInt(29) == 1;

                this.textBold4 = cursor.getInt(30) == 1;
                this.textColor4 = cursor.getInt(31);
                this.textFont4 = cursor.getInt(32);
                this.textSize4 = cursor.getInt(33);
                this.textLine4 = cursor.getInt(34);
                this.textItalic4 = cursor.getInt(35) == 1;
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each preference name is a fixed prefix plus the key, for example text_size0 followed by the
     * key. A missing entry takes the default shown, so a widget never configured gets a bold first
     * group and size 3 in every group.
     */
    public void loadFrom(SharedPreferences sp) {
        coverShow = sp.getBoolean("cover_show" + key, true);

        backgroundColor = sp.getInt("background" + key, 0x90000000);
        iconsColor = sp.getInt("icons" + key, 0xffffffff);
        artColor = sp.getInt("art_color" + key, 0xffffffff);

        textFont0 = sp.getInt("text_font0" + key, 0);
        textBold0 = sp.getBoolean("text_bold0" + key, true);
        textItalic0 = sp.getBoolean("text_italic0" + key, false);
        textSize0 = sp.getInt("text_size0" + key, 3);
        textColor0 = sp.getInt("text_color0" + key, 0xffe4f2fa);
        textLine0 = sp.getInt("text_line0" + key, 2);

        textFont1 = sp.getInt("text_font1" + key, 0);
        textBold1 = sp.getBoolean("text_bold1" + key, false);
        textItalic1 = sp.getBoolean("text_italic1" + key, false);
        textSize1 = sp.getInt("text_size1" + key, 3);
        textColor1 = sp.getInt("text_color1" + key, 0xffe4f2fa);
        textLine1 = sp.getInt("text_line1" + key, 1);

        // Groups 2 and 3 load whenever hasSecondTextGroup holds, and group 4 only when
        // hasThirdTextGroup also holds.
        if (hasSecondTextGroup(key)) {
            textFont2 = sp.getInt("text_font2" + key, 0);
            textBold2 = sp.getBoolean("text_bold2" + key, false);
            textItalic2 = sp.getBoolean("text_italic2" + key, false);
            textSize2 = sp.getInt("text_size2" + key, 3);
            textColor2 = sp.getInt("text_color2" + key, 0xffe4f2fa);
            textLine2 = sp.getInt("text_line2" + key, 12);

            textFont3 = sp.getInt("text_font3" + key, 0);
            textBold3 = sp.getBoolean("text_bold3" + key, false);
            textItalic3 = sp.getBoolean("text_italic3" + key, false);
            textSize3 = sp.getInt("text_size3" + key, 3);
            textColor3 = sp.getInt("text_color3" + key, 0xffe4f2fa);
            textLine3 = sp.getInt("text_line3" + key, 5);

            if (hasThirdTextGroup(key)) {
                textFont4 = sp.getInt("text_font4" + key, 0);
                textBold4 = sp.getBoolean("text_bold4" + key, false);
                textItalic4 = sp.getBoolean("text_italic4" + key, false);
                textSize4 = sp.getInt("text_size4" + key, 3);
                textColor4 = sp.getInt("text_color4" + key, 0xffe4f2fa);
                textLine4 = sp.getInt("text_line4" + key, 6);
            }
        }
    }

    /**
     * Returns a copy. Object.clone cannot throw for a Cloneable class, so the catch only logs the
     * checked exception and rethrows it unchecked.
     */
    public WidgetPrefData copy() {
        try {
            return (WidgetPrefData) clone();
        } catch (CloneNotSupportedException e) {
            AppLogger.INSTANCE.error(e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the shared fields through one editor, then each optional block through its own
     * editor. A key without a block therefore leaves those preference entries untouched.
     * widgetName is not saved.
     */
    public void saveTo(SharedPreferences sp) {
        sp.edit()
                .putInt("background" + key, this.backgroundColor)
                .putInt("icons" + key, this.iconsColor)
                .putInt("art_color" + key, this.artColor)
                .putBoolean("cover_show" + key, this.coverShow)

                .putBoolean("text_bold0" + key, this.textBold0)
                .putBoolean("text_italic0" + key, this.textItalic0)
                .putInt("text_color0" + key, this.textColor0)
                .putInt("text_font0" + key, this.textFont0)
                .putInt("text_size0" + key, this.textSize0)
                .putInt("text_line0" + key, this.textLine0)

                .putBoolean("text_bold1" + key, this.textBold1)
                .putBoolean("text_italic1" + key, this.textItalic1)
                .putInt("text_color1" + key, this.textColor1)
                .putInt("text_font1" + key, this.textFont1)
                .putInt("text_size1" + key, this.textSize1)
                .putInt("text_line1" + key, this.textLine1)

                .apply();

        // Group 2 is saved here; groups 3 and 4 are saved together, and only for keys that pass
        // hasThirdTextGroup.
        if (hasSecondTextGroup(key)) {
            sp.edit()
                    .putBoolean("text_bold2" + key, this.textBold2)
                    .putBoolean("text_italic2" + key, this.textItalic2)
                    .putInt("text_color2" + key, this.textColor2)
                    .putInt("text_font2" + key, this.textFont2)
                    .putInt("text_size2" + key, this.textSize2)
                    .putInt("text_line2" + key, this.textLine2)

                    .apply();

            if (hasThirdTextGroup(key)) {
                sp.edit()
                        .putBoolean("text_bold3" + key, this.textBold3)
                        .putBoolean("text_italic3" + key, this.textItalic3)
                        .putInt("text_color3" + key, this.textColor3)
                        .putInt("text_font3" + key, this.textFont3)
                        .putInt("text_size3" + key, this.textSize3)
                        .putInt("text_line3" + key, this.textLine3)

                        .putBoolean("text_bold4" + key, this.textBold4)
                        .putBoolean("text_italic4" + key, this.textItalic4)
                        .putInt("text_color4" + key, this.textColor4)
                        .putInt("text_font4" + key, this.textFont4)
                        .putInt("text_size4" + key, this.textSize4)
                        .putInt("text_line4" + key, this.textLine4)
                        .apply();
            }
        }

    }

    /**
     * super.clone copies every field, and the two strings are shared by reference. Because strings
     * cannot change in place, an edit to one copy's fields never reaches the other.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        WidgetPrefData cloned = (WidgetPrefData) super.clone();
        cloned.widgetName = widgetName;
        cloned.key = key;
        return cloned;
    }

    /**
     * Writes the colors, the cover flag as one byte, the name and the key, then groups 0 and 1,
     * then the optional groups under the same key checks the Parcel constructor uses. For a
     * Widget4x2 key that comes to 3 ints, 1 byte, 2 strings and 5 groups of 4 ints and 2 bytes.
     * Changing the order or a check on one side only misaligns every later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(backgroundColor);
        dest.writeInt(iconsColor);
        dest.writeInt(artColor);

        dest.writeByte((byte) (coverShow ? 1 : 0));

        dest.writeString(widgetName);
        dest.writeString(key);

        dest.writeInt(textFont0);
        dest.writeInt(textSize0);
        dest.writeInt(textColor0);
        dest.writeInt(textLine0);
        dest.writeByte((byte) (textItalic0 ? 1 : 0));
        dest.writeByte((byte) (textBold0 ? 1 : 0));

        dest.writeInt(textFont1);
        dest.writeInt(textSize1);
        dest.writeInt(textColor1);
        dest.writeInt(textLine1);
        dest.writeByte((byte) (textItalic1 ? 1 : 0));
        dest.writeByte((byte) (textBold1 ? 1 : 0));

        if (hasSecondTextGroup(key)) {
            dest.writeInt(textFont2);
            dest.writeInt(textSize2);
            dest.writeInt(textColor2);
            dest.writeInt(textLine2);
            dest.writeByte((byte) (textItalic2 ? 1 : 0));
            dest.writeByte((byte) (textBold2 ? 1 : 0));

            if (hasThirdTextGroup(key)) {
                dest.writeInt(textFont3);
                dest.writeInt(textSize3);
                dest.writeInt(textColor3);
                dest.writeInt(textLine3);
                dest.writeByte((byte) (textItalic3 ? 1 : 0));
                dest.writeByte((byte) (textBold3 ? 1 : 0));

                dest.writeInt(textFont4);
                dest.writeInt(textSize4);
                dest.writeInt(textColor4);
                dest.writeInt(textLine4);
                dest.writeByte((byte) (textItalic4 ? 1 : 0));
                dest.writeByte((byte) (textBold4 ? 1 : 0));
            }
        }
    }
}
