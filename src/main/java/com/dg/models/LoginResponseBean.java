/*
 * Target type for Gson when it parses login and refresh replies. Fields are filled by reflection,
 * so only getters exist, and the nested classes mirror the reply's nesting of error, data and
 * data.userAuthBean.
 */
package com.dg.models;

/**
 * Answer to a login or token refresh. A null error means success.
 */
public class LoginResponseBean {
	ErrorBean error;
	DataBean data;

	public ErrorBean getError() {
		return error;
	}

	public DataBean getData() {
		return data;
	}

	public static class ErrorBean {
		String errorMsg;

		public String getErrorMsg() {
			return errorMsg;
		}
	}

	public static class DataBean {
		UserAuthBean userAuthBean;
		String refreshToken;
		String url;

		public UserAuthBean getUserAuthBean() {
			return userAuthBean;
		}

		public String getRefreshToken() {
			return refreshToken;
		}

		/**
		 * The signed-in user's dashboard.
		 */
		public String getUrl() {
			return url;
		}
	}

	public static class UserAuthBean {
		/**
		 * A primitive long, so a reply without a userId parses as 0 rather than null.
		 */
		long userId;

		public long getUserId() {
			return userId;
		}
	}
}
