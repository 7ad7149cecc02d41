package jp.valdefen.api.docomo;

/**
 * The result code of an sp-mode location API answer.
 */
public class ResultInfo {
    /**
     * Any code other than these three is neither a success nor a request to authorize, so
     * getUrlForAuthorize gives null.
     */
    public static final int CODE_SUCCESS = 0;
    /** This app's key was cleared: the user authorizes it again. */
    public static final int CODE_NEED_TO_AUTHORIZE = 1;
    /** The user has not permitted the API at all. */
    public static final int CODE_NEED_TO_AUTHORIZE_ALL = 2;

    private static final String URL_AUTHORIZE = "https://spmode.ne.jp/setting/apiControlAuthKeyClean.do";
    private static final String URL_AUTHORIZE_ALL = "https://spmode.ne.jp/setting/apiUsePermitAuthAction.do?apikey=YOUR_SPMODE_API_KEY";

    private final int code;

    public ResultInfo(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return code == CODE_SUCCESS;
    }

    public boolean isNeedToAuthroize() {
        return code == CODE_NEED_TO_AUTHORIZE;
    }

    public boolean isNeedToAuthroizeAll() {
        return code == CODE_NEED_TO_AUTHORIZE_ALL;
    }

    /**
     * The sp-mode page where the user gives the permission the API asks for, else null.
     */
    public String getUrlForAuthorize() {
        if (isNeedToAuthroize()) {
            return URL_AUTHORIZE;
        }
        if (isNeedToAuthroizeAll()) {
            return URL_AUTHORIZE_ALL;
        }
        return null;
    }
}
