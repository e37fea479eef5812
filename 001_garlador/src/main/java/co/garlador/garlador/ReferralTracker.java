/*
 * Holds an 8-character user code and builds ReferralCode values from it by appending a random
 * 4-character suffix, caching the latest one. It can also split a full code string back into
 * sender id and share id.
 */
package co.garlador.garlador;

/**
 * A referral code consists of a user ID and a share ID. It is used to uniquely identify
 * users and the shares they send out.
 */
class ReferralTracker {

    private String code;
    private ReferralCode referralCode;

    public ReferralTracker() {
        // The code stored under "garlador-referral-link" is used only if it is exactly 8
        // characters; otherwise code stays null.
        this(DependencyManager.getInstance().getSharedPreferences().getString("garlador-referral-link", null));
    }

    public ReferralTracker(String refCode){
        setCode(refCode);
    }

    ReferralCode resolveCode(String code) {
        if (code == null) return null;
        // Splits after the eighth character, so "abcdefgh1234" gives sender "abcdefgh" and share
        // "1234". An 8-character code gives an empty share id.
        if (code.length() < 8) {
            return null;
        }
        String senderUserId = code.substring(0, 8);
        String shareId = code.substring(8, code.length());

        return new ReferralCode(senderUserId, shareId);
    }

    private String generateSuffix() {
        return CoreUtils.randomString(4);
    }

    public ReferralCode createCode() {
        // Each call makes a new suffix and replaces the cached code. code is null if no valid
        // value was ever set.
        ReferralCode referralCode = new ReferralCode(code, generateSuffix());
        this.referralCode = referralCode;
        return referralCode;
    }

    public ReferralCode getReferralCode() {
        if (referralCode == null) {
            referralCode = createCode();
        }

        return referralCode;
    }

    public void setCode(String code)
    {
        // Invalid input is ignored, and any earlier valid code is kept.
        if(code==null || code.length() != 8){
            return;
        }
        this.code = code;
    }

}
