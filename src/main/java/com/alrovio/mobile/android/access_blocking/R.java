package com.alrovio.mobile.android.access_blocking;

public final class R {
	public static final class id {
		public static final int RelativeLayout1 = 2131821326;
		public static final int webviewContent = 2131821327;
		public static final int btnClose = 2131821328;
	}
	public static final class layout {
		public static final int webview_dialog = 2130968769;
	}
}
