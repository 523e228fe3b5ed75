package com.qualarel.unity;

public final class R
{
	private R() {}

	public static final class id
	{
		private id() {}

		public final static int native_share_app_icon = 2131362902;
		public final static int native_share_app_name = 2131362903;
		public final static int native_share_grid_view_holder = 2131362904;
	}

	public static final class layout
	{
		private layout() {}

		public final static int native_share_custom_dialog_holder = 2131558825;
		public final static int native_share_grid_element = 2131558826;
		public final static int native_share_grid_view = 2131558827;
	}

	public static final class style
	{
		private style() {}

		public final static int Theme_NativeShareTransparent = 2132017898;
	}
}
