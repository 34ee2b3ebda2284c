/*
 * GET request for game settings. It sends no parameters and makes no user-token check, since
 * checkBeforeRequest is not overridden. The response is held in the nested Data, reached through
 * getData, whose parts are two notices, Naver values, a onestore app ID, several URL and text
 * fields, a log flag and a public key. NoticeObject and Data extend InvalidValueCheckClass.
 * NaverAuthValueObject and its MootValueObject do not.
 */
package com.dranoto.sdk.network.vo;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Key;

import org.json.JSONObject;

public final class GetGameInformation extends PSRequest<GetGameInformation> {

    /**
     * An empty path makes the URL the base URL followed directly by the query, for example base +
     * "?language=en".
     */
    @Override
    public String getPath() {
        return "";
    }

    @Override
    public String getMethod() {
        return GET;
    }

    /**
     * Response shape. Most field names match the snake_case keys they hold, and only getters are
     * given, so callers read these values and never set them.
     */
    public static final class Data extends InvalidValueCheckClass {

        /**
         * game_notice and global_notice share the NoticeObject shape with type, title, desc and
         * format.
         */
        private NoticeObject game_notice;
        private NoticeObject global_notice;
        private NaverAuthValueObject naver;
        /**
         * The only field in Data with a Key annotation, naming "onestore" and then "appID"; the
         * other fields carry no annotation.
         */
        @Key({"onestore", "appID"})
        private String onestore_appID;

        private String pgmp_baseurl;
        private String pgmp;
        /**
         * Kept as an int with no range checked here; a missing value stays 0.
         */
        private int sdk_log_flag;
        private String terms_of_service;
        private String privacy_policy;
        private String sdk_publickey;
        /**
         * Has no getter in this class.
         */
        private String gamecenter;

        public NoticeObject getGameNotice() {
            return game_notice;
        }

        public NoticeObject getGlobalNotice() {
            return global_notice;
        }

        public NaverAuthValueObject getNaver() {
            return naver;
        }

        public String getOnestoreAppId() {
            return onestore_appID;
        }

        public String getPgmpBaseurl() {
            return pgmp_baseurl;
        }

        public String getPgmp() {
            return pgmp;
        }

        public int getSdkLogFlag() {
            return sdk_log_flag;
        }

        public String getTermsOfService() {
            return terms_of_service;
        }

        public String getPrivacyPolicy() {
            return privacy_policy;
        }

        public String getSdkPublickey() {
            return sdk_publickey;
        }

        /**
         * Same four string fields for both notices. Any field not filled stays null.
         */
        public static final class NoticeObject extends InvalidValueCheckClass {

            private String type;
            private String title;
            private String desc;
            private String format;

            public String getType() {
                return type;
            }

            public String getTitle() {
                return title;
            }

            public String getDesc() {
                return desc;
            }

            public String getFormat() {
                return format;
            }
        }

        /**
         * Unlike Data and NoticeObject, this does not extend InvalidValueCheckClass. Its ints,
         * such as cafe_id, default to 0.
         */
        public static final class NaverAuthValueObject {

            private String client_name;
            private String client_id;
            private String client_secret;
            private int cafe_id;
            private MootValueObject global;

            public String getClientName() {
                return client_name;
            }

            public String getClientId() {
                return client_id;
            }

            public String getClientSecret() {
                return client_secret;
            }

            public int getCafeId() {
                return cafe_id;
            }

            public MootValueObject getGlobal() {
                return global;
            }

            /**
             * Also a plain class with no InvalidValueCheckClass parent. channel_code is kept as a
             * raw JSONObject and not mapped further.
             */
            public static final class MootValueObject {

                private int comunity_no;
                private int lounge_no;
                private String consumer_key;
                private String consumer_secret_key;
                private JSONObject channel_code;
                /**
                 * The only camelCase field name among these, so its key must be written the same
                 * way.
                 */
                private boolean channelChangeable;

                public int getComunityNo() {
                    return comunity_no;
                }

                public int getLoungeNo() {
                    return lounge_no;
                }

                public String getConsumerKey() {
                    return consumer_key;
                }

                public String getConsumerSecretKey() {
                    return consumer_secret_key;
                }

                public JSONObject getChannelCode() {
                    return channel_code;
                }

                public boolean isChannelChangeable() {
                    return channelChangeable;
                }
            }
        }
    }

    /**
     * Not tagged Param, so it is not sent; it is only read back through getData.
     */
    private Data data;

    public Data getData() {
        return data;
    }
}
