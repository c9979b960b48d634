/*
 * Imitates a ShareSDK platform: isValid always gives false; showUser only reports an error to a
 * set listener.
 */
package cn.sharesdk.framework;

/**
 * Stand-in for a ShareSDK sign-in platform. There is no sign-in service here: nobody is
 * authorized, so showUser reports an error to the listener.
 */
public class Platform {
	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;

	private final String name;
	private final Db db = new Db();
	private PlatformActionListener listener;

	public Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Db getDb() {
		return db;
	}

	/** No account is ever authorized. */
	public boolean isValid() {
		return false;
	}

	public void removeAccount() {
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void SSOSetting(boolean disabled) {
	}

	public void showUser(String account) {
		if (listener != null) {
			listener.onError(this, ACTION_USER_INFOR, new Throwable(name + ": no sign-in service"));
		}
	}

	/** The stored account of a platform: empty, since nobody signs in. */
	public static class Db {
		public String getUserId() {
			return null;
		}
	}
}
