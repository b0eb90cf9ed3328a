package com.bradero.shadowlayout;

public final class R {
	
	private R() {
	}

	public static final class attr {

		private attr() {
		}

		public static final int slEndColor = 0x7f030291;
		public static final int slLeftBottomRadius = 0x7f030292;
		public static final int slLeftTopRadius = 0x7f030293;
		public static final int slRadius = 0x7f030294;
		public static final int slRightBottomRadius = 0x7f030295;
		public static final int slRightTopRadius = 0x7f030296;
		public static final int slStartColor = 0x7f030297;
		public static final int slWidth = 0x7f030298;
	}

	public static final class styleable {

		private styleable() {
		}

		public static final int ShadowLayout_slEndColor = 0;
		public static final int ShadowLayout_slLeftBottomRadius = 1;
		public static final int ShadowLayout_slLeftTopRadius = 2;
		public static final int ShadowLayout_slRadius = 3;
		public static final int ShadowLayout_slRightBottomRadius = 4;
		public static final int ShadowLayout_slRightTopRadius = 5;
		public static final int ShadowLayout_slStartColor = 6;
		public static final int ShadowLayout_slWidth = 7;
		public static final int[] ShadowLayout = {
			0x7f030291, 0x7f030292, 0x7f030293, 0x7f030294,
			0x7f030295, 0x7f030296, 0x7f030297, 0x7f030298
		};
		public static final int ShadowLinearLayout_slEndColor = 0;
		public static final int ShadowLinearLayout_slLeftBottomRadius = 1;
		public static final int ShadowLinearLayout_slLeftTopRadius = 2;
		public static final int ShadowLinearLayout_slRadius = 3;
		public static final int ShadowLinearLayout_slRightBottomRadius = 4;
		public static final int ShadowLinearLayout_slRightTopRadius = 5;
		public static final int ShadowLinearLayout_slStartColor = 6;
		public static final int ShadowLinearLayout_slWidth = 7;
		public static final int[] ShadowLinearLayout = {
			0x7f030291, 0x7f030292, 0x7f030293, 0x7f030294,
			0x7f030295, 0x7f030296, 0x7f030297, 0x7f030298
		};
		public static final int ShadowRelativeLayout_slEndColor = 0;
		public static final int ShadowRelativeLayout_slLeftBottomRadius = 1;
		public static final int ShadowRelativeLayout_slLeftTopRadius = 2;
		public static final int ShadowRelativeLayout_slRadius = 3;
		public static final int ShadowRelativeLayout_slRightBottomRadius = 4;
		public static final int ShadowRelativeLayout_slRightTopRadius = 5;
		public static final int ShadowRelativeLayout_slStartColor = 6;
		public static final int ShadowRelativeLayout_slWidth = 7;
		public static final int[] ShadowRelativeLayout = {
			0x7f030291, 0x7f030292, 0x7f030293, 0x7f030294,
			0x7f030295, 0x7f030296, 0x7f030297, 0x7f030298
		};
	}
}
