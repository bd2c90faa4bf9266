package tdp.com.libintropage;

public final class R {
	public static final class styleable {
		public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle = 1;
		public static final int ButtonBarContainerTheme_metaButtonBarStyle = 0;
		public static final int CircleIndicator_ci_width = 0;
		public static final int CircleIndicator_ci_height = 1;
		public static final int CircleIndicator_ci_margin = 2;
		public static final int CircleIndicator_ci_drawable = 4;
		public static final int CircleIndicator_ci_animator = 3;
		public static final int[] ButtonBarContainerTheme = {
			2130772152, 2130772153
		};
		public static final int[] CircleIndicator = {
			2130772168, 2130772169, 2130772170, 2130772171,
			2130772172
		};
	}
	public static final class string {
		public static final int action_settings=2131361957;
		public static final int app_name=2131361889;
		public static final int dummy_button=2131361986;
		public static final int dummy_content=2131361987;
		public static final int hello_blank_fragment=2131361994;
		public static final int hello_world=2131361995;
		public static final int title_activity_introduction=2131362022;
	}
	public static final class drawable {
		public static final int bg_portrait=2130837601;
		public static final int button=2130837616;
		public static final int logo_truetv=2130837929;
		public static final int p1=2130837963;
		public static final int page_portrait_1=2130837968;
		public static final int page_portrait_2=2130837969;
		public static final int page_portrait_3=2130837970;
		public static final int test=2130838095;
		public static final int testpattern=2130838096;
		public static final int white_radius=2130838111;
	}
	public static final class dimen {
		public static final int activity_horizontal_margin=2131427363;
		public static final int activity_vertical_margin=2131427423;
	}
	public static final class color {
		public static final int black_overlay=2131755020;
	}
	public static final class id {
		public static final int btn1=2131821011;
		public static final int btn2=2131821012;
		public static final int btnBottomLeft=2131821013;
		public static final int btnBottomRight=2131821014;
		public static final int imageBg=2131821010;
		public static final int indicator=2131820801;
		public static final int pager=2131820800;
		public static final int wrapPage=2131821009;
	}
	public static final class attr {
		public static final int ci_animator=2130772171;
		public static final int ci_drawable=2130772172;
		public static final int ci_height=2130772169;
		public static final int ci_margin=2130772170;
		public static final int ci_width=2130772168;
		public static final int metaButtonBarButtonStyle=2130772153;
		public static final int metaButtonBarStyle=2130772152;
	}
	public static final class animator {
		public static final int scale_with_alpha=2131099648;
	}
	public static final class layout {
		public static final int activity_introduction=2130968607;
		public static final int fragment_page=2130968664;
	}
	public static final class style {
		public static final int ButtonBar=2131493068;
		public static final int ButtonBarButton=2131493069;
		public static final int FullscreenActionBarStyle=2131492890;
		public static final int FullscreenTheme=2131492891;
	}
}
