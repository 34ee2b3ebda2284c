/*
 * Parses a theme XML into a background resource and a Bundle of PermissionInfo entries keyed by
 * each permission element's name. The constructor walks the parser to the end of the document. A
 * PermissionTheme tag sets the background, and each permission tag with a non-empty name adds an
 * entry. A repeated name replaces the earlier entry. PermissionInfo is Parcelable so that it can
 * live in the Bundle.
 */
package app.permission;

import app.sdk.internal.theme.PangTheme;

import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.xmlpull.v1.XmlPullParser;

public class PermissionTheme extends PangTheme {
    public Bundle permissionMap = new Bundle();
    public int backgroundRes;

    public PermissionTheme(XmlResourceParser xmlResourceParser) {
        String attributeValue;
        try {
            // Any exception stops parsing, and the entries read so far are kept.
            while (xmlResourceParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xmlResourceParser.getEventType() == XmlPullParser.START_TAG) {
                    if (xmlResourceParser.getName().equals("PermissionTheme")) {
                        // A missing attribute gives -1, which PermissionFragment treats as no
                        // background.
                        this.backgroundRes = xmlResourceParser.getAttributeResourceValue(null, "background", -1);
                    }
                    if (xmlResourceParser.getName().equals("permission") && (attributeValue = xmlResourceParser.getAttributeValue(null, "name")) != null && attributeValue.length() != 0) {
                        PermissionInfo permissionInfo = new PermissionInfo();
                        permissionInfo.icon = xmlResourceParser.getAttributeResourceValue(null, "icon", -1);
                        String desc = xmlResourceParser.getAttributeValue(null, "desc");
                        if (desc != null) {
                            // "@" followed by digits is a resource id, e.g. "@2131" gives
                            // descriptionRes 2131. A lone "@" has length 1 and becomes literal
                            // text. A non-numeric id throws, which ends parsing.
                            if (desc.length() > 1 && desc.charAt(0) == '@') {
                                permissionInfo.descriptionRes = Integer.parseInt(desc.substring(1));
                            } else if (desc.length() > 0) {
                                permissionInfo.description = desc;
                            }
                        }
                        // The subject becomes the label by the same rule.
                        String subject = xmlResourceParser.getAttributeValue(null, "subject");
                        if (subject != null) {
                            if (subject.length() > 1 && subject.charAt(0) == '@') {
                                permissionInfo.labelRes = Integer.parseInt(subject.substring(1));
                            } else if (subject.length() > 0) {
                                permissionInfo.label = subject;
                            }
                        }
                        this.permissionMap.putParcelable(attributeValue, permissionInfo);
                    }
                }
                xmlResourceParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final class PermissionInfo implements Parcelable {
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator<PermissionInfo>() {
            @Override
            public PermissionInfo createFromParcel(Parcel parcel) {
                return new PermissionInfo(parcel);
            }

            @Override
            public PermissionInfo[] newArray(int size) {
                return new PermissionInfo[size];
            }
        };
        public String description;
        /**
         * A value of -1 means unset; readers act only on values above 0.
         */
        public int descriptionRes = -1;
        public int icon = -1;
        public String label;
        public int labelRes = -1;

        @Override
        public int describeContents() {
            return 0;
        }

        public PermissionInfo(Parcel parcel) {
            readFromParcel(parcel);
        }

        public PermissionInfo() {
        }

        /**
         * The read order must match writeToParcel field for field, or the values shift.
         */
        public final void readFromParcel(Parcel parcel) {
            this.icon = parcel.readInt();
            this.descriptionRes = parcel.readInt();
            this.description = parcel.readString();
            this.labelRes = parcel.readInt();
            this.label = parcel.readString();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeInt(this.icon);
            parcel.writeInt(this.descriptionRes);
            parcel.writeString(this.description);
            parcel.writeInt(this.labelRes);
            parcel.writeString(this.label);
        }
    }
}
