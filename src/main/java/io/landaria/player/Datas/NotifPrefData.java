/*
 * Holds one notification style: background, icon and art colors, four text groups of font, size,
 * color, line, italic and bold, and a title. Values come from the no-argument defaults, a database
 * row or a Parcel. They go out to SharedPreferences, to a Parcel or to a copy. The Parcel writer
 * and reader must list fields in the same order. The row constructor depends on a fixed column
 * layout relative to its offset argument.
 */
package io.landaria.player.Datas;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import io.landaria.player.Helpers.AppLogger;

public class NotifPrefData implements Parcelable, Cloneable {

    public int backgroundColor;
    public int iconsColor;
    public int artColor;

    /**
     * Groups 0 to 3 each carry the same six settings, and the digit suffix picks the group in
     * every reader and writer below.
     */
    public int textFont0;
    public int textSize0;
    public int notifTextColor0;
    public int textLine0;
    public boolean textItalic0;
    public boolean textBold0;

    public int textFont1;
    public int textSize1;
    public int notifTextColor1;
    public int textLine1;
    public boolean textItalic1;
    public boolean textBold1;

    public int textFont2;
    public int textSize2;
    public int notifTextColor2;
    public int textLine2;
    public boolean textItalic2;
    public boolean textBold2;

    public int textFont3;
    public int textSize3;
    public int notifTextColor3;
    public int textLine3;
    public boolean textItalic3;
    public boolean textBold3;

    public String title;

    public NotifPrefData() {
        // The preset offered when none is saved: the notification's own defaults (title, then
        // artist), light text on a dark panel, every size at its base step.
        title = "Default";
        backgroundColor = 0xFF212121;
        iconsColor = artColor = notifTextColor0 = 0xFFFFFFFF;
        notifTextColor1 = notifTextColor2 = notifTextColor3 = 0xFFBDBDBD;
        textLine0 = 1;
        textLine1 = 2;
        textSize0 = textSize1 = textSize2 = textSize3 = 3;
    }

    /**
     * Reads in exactly the order writeToParcel writes: the three colors, group 1, group 0, groups
     * 2 and 3, then the title. Booleans come back from bytes, and any nonzero byte means true.
     * Reordering either side alone shifts every later field.
     */
    private NotifPrefData(Parcel in) {
        backgroundColor = in.readInt();
        iconsColor = in.readInt();
        artColor = in.readInt();

        textFont1 = in.readInt();
        textSize1 = in.readInt();
        notifTextColor1 = in.readInt();
        textLine1 = in.readInt();
        textItalic1 = in.readByte() != 0;
        textBold1 = in.readByte() != 0;

        textFont0 = in.readInt();
        textSize0 = in.readInt();
        notifTextColor0 = in.readInt();
        textLine0 = in.readInt();
        textItalic0 = in.readByte() != 0;
        textBold0 = in.readByte() != 0;

        textFont2 = in.readInt();
        textSize2 = in.readInt();
        notifTextColor2 = in.readInt();
        textLine2 = in.readInt();
        textItalic2 = in.readByte() != 0;
        textBold2 = in.readByte() != 0;

        textFont3 = in.readInt();
        textSize3 = in.readInt();
        notifTextColor3 = in.readInt();
        textLine3 = in.readInt();
        textItalic3 = in.readByte() != 0;
        textBold3 = in.readByte() != 0;

        title = in.readString();
    }

    /**
     * Lets Android rebuild instances through the private Parcel constructor; newArray only
     * allocates an array of nulls.
     */
    public static final Creator<NotifPrefData> CREATOR = new Creator<NotifPrefData>() {
        @Override
        public NotifPrefData createFromParcel(Parcel in) {
            return new NotifPrefData(in);
        }

        @Override
        public NotifPrefData[] newArray(int size) {
            return new NotifPrefData[size];
        }
    };

    /**
     * Columns 0 to 2 are title, background color and art color. From column i come the icons color
     * and then four groups of six, each in the order bold, color, font, size, line, italic. For i
     * = 3, group 2's size is column 3 + 16 = 19, and the last column read is 27. Booleans are true
     * only when the stored int is exactly 1.
     */
    public NotifPrefData(Cursor cursor, int i) {
        this.title = cursor.getString(0);
        this.backgroundColor = cursor.getInt(1);
        this.artColor = cursor.getInt(2);

        this.iconsColor = cursor.getInt(i);
        this.textBold0 = cursor.getInt(i + 1) == 1;
        this.notifTextColor0 = cursor.getInt(i + 2);
        this.textFont0 = cursor.getInt(i + 3);
        this.textSize0 = cursor.getInt(i + 4);
        this.textLine0 = cursor.getInt(i + 5);
        this.textItalic0 = cursor.getInt(i + 6) == 1;

        this.textBold1 = cursor.getInt(i + 7) == 1;
        this.notifTextColor1 = cursor.getInt(i + 8);
        this.textFont1 = cursor.getInt(i + 9);
        this.textSize1 = cursor.getInt(i + 10);
        this.textLine1 = cursor.getInt(i + 11);
        this.textItalic1 = cursor.getInt(i + 12) == 1;

        this.textBold2 = cursor.getInt(i + 13) == 1;
        this.notifTextColor2 = cursor.getInt(i + 14);
        this.textFont2 = cursor.getInt(i + 15);
        this.textSize2 = cursor.getInt(i + 16);
        this.textLine2 = cursor.getInt(i + 17);
        this.textItalic2 = cursor.getInt(i + 18) == 1;

        this.textBold3 = cursor.getInt(i + 19) == 1;
        this.notifTextColor3 = cursor.getInt(i + 20);
        this.textFont3 = cursor.getInt(i + 21);
        this.textSize3 = cursor.getInt(i + 22);
        this.textLine3 = cursor.getInt(i + 23);
        this.textItalic3 = cursor.getInt(i + 24) == 1;
    }

    /**
     * No file descriptors are written, so the content flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the colors and all four groups through one editor, committed asynchronously by apply.
     * The title is not stored. Any code reading these values back must use identical key strings,
     * character for character.
     */
    public void saveToPreferences(SharedPreferences sp) {
        sp.edit()
                .putInt("wnotif_background", this.backgroundColor)
                .putInt("wnotif_icons", this.iconsColor)
                .putInt("wnotif_art_color", this.artColor)

                .putBoolean("wnotif_text_bold0", this.textBold0)
                .putBoolean("wnotif_text_italic0", this.textItalic0)
                .putInt("wnotiof_text_color0", this.notifTextColor0)
                .putInt("wnotif_text_font0", this.textFont0)
                .putInt("wnotif_text_size0", this.textSize0)
                .putInt("wnotif_text_line0", this.textLine0)

                .putBoolean("wnotif_text_bold1", this.textBold1)
                .putBoolean("wnotif_text_italic1", this.textItalic1)
                .putInt("wnotiof_text_color1", this.notifTextColor1)
                .putInt("wnotif_text_font1", this.textFont1)
                .putInt("wnotif_text_size1", this.textSize1)
                .putInt("wnotif_text_line1", this.textLine1)

                .putBoolean("wnotif_text_bold2", this.textBold2)
                .putBoolean("wnotif_text_italic2", this.textItalic2)
                .putInt("wnotiof_text_color2", this.notifTextColor2)
                .putInt("wnotif_text_font2", this.textFont2)
                .putInt("wnotif_text_size2", this.textSize2)
                .putInt("wnotif_text_line2", this.textLine2)

                .putBoolean("wnotif_text_bold3", this.textBold3)
                .putBoolean("wnotif_text_italic3", this.textItalic3)
                .putInt("wnotiof_text_color3", this.notifTextColor3)
                .putInt("wnotif_text_font3", this.textFont3)
                .putInt("wnotif_text_size3", this.textSize3)
                .putInt("wnotif_text_line3", this.textLine3)

                .apply();

    }

    /**
     * Returns a field-by-field copy. Because the class implements Cloneable, Object.clone does not
     * throw here. The catch only handles the checked exception: it logs it and rethrows it
     * unchecked, so callers need no try block.
     */
    public NotifPrefData copy() {
        try {
            return (NotifPrefData) clone();
        } catch (CloneNotSupportedException e) {
            AppLogger.INSTANCE.error(e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * super.clone already copies every field, primitives by value and title by reference. The copy
     * shares the title string, which cannot change in place, so editing a field on one instance
     * never affects the other.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        NotifPrefData cloned = (NotifPrefData) super.clone();
        cloned.title = title;
        return cloned;
    }

    /**
     * Lists every field for logging, with the art color under the label coverColor and group 1
     * before group 0, as in the parcel order.
     */
    @Override
    public String toString() {
        return "NotifPrefData{" +
                "backgroundColor=" + backgroundColor +
                ", iconsColor=" + iconsColor +
                ", coverColor=" + artColor +
                ", textFont1=" + textFont1 +
                ", textSize1=" + textSize1 +
                ", notifTextColor1=" + notifTextColor1 +
                ", textLine1=" + textLine1 +
                ", textItalic1=" + textItalic1 +
                ", textBold1=" + textBold1 +
                ", textFont0=" + textFont0 +
                ", textSize0=" + textSize0 +
                ", notifTextColor0=" + notifTextColor0 +
                ", textLine0=" + textLine0 +
                ", textItalic0=" + textItalic0 +
                ", textBold0=" + textBold0 +
                ", textFont2=" + textFont2 +
                ", textSize2=" + textSize2 +
                ", notifTextColor2=" + notifTextColor2 +
                ", textLine2=" + textLine2 +
                ", textItalic2=" + textItalic2 +
                ", textBold2=" + textBold2 +
                ", textFont3=" + textFont3 +
                ", textSize3=" + textSize3 +
                ", notifTextColor3=" + notifTextColor3 +
                ", textLine3=" + textLine3 +
                ", textItalic3=" + textItalic3 +
                ", textBold3=" + textBold3 +
                ", title='" + title + '\'' +
                '}';
    }

    /**
     * Writes the colors, then group 1, group 0, groups 2 and 3, and the title last; the private
     * Parcel constructor reads them back in this same order. Each boolean becomes one byte, 1 or
     * 0, and flags are ignored.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(backgroundColor);
        dest.writeInt(iconsColor);
        dest.writeInt(artColor);

        dest.writeInt(textFont1);
        dest.writeInt(textSize1);
        dest.writeInt(notifTextColor1);
        dest.writeInt(textLine1);
        dest.writeByte((byte) (textItalic1 ? 1 : 0));
        dest.writeByte((byte) (textBold1 ? 1 : 0));

        dest.writeInt(textFont0);
        dest.writeInt(textSize0);
        dest.writeInt(notifTextColor0);
        dest.writeInt(textLine0);
        dest.writeByte((byte) (textItalic0 ? 1 : 0));
        dest.writeByte((byte) (textBold0 ? 1 : 0));

        dest.writeInt(textFont2);
        dest.writeInt(textSize2);
        dest.writeInt(notifTextColor2);
        dest.writeInt(textLine2);
        dest.writeByte((byte) (textItalic2 ? 1 : 0));
        dest.writeByte((byte) (textBold2 ? 1 : 0));

        dest.writeInt(textFont3);
        dest.writeInt(textSize3);
        dest.writeInt(notifTextColor3);
        dest.writeInt(textLine3);
        dest.writeByte((byte) (textItalic3 ? 1 : 0));
        dest.writeByte((byte) (textBold3 ? 1 : 0));

        dest.writeString(title);
    }
}
