package galvatix.tansug.mosaiccamera;

/**
 * リソースIDの索引
 */
public final class R {
    private R() { /* empty */ }

    public static final class layout {
        private layout() { /* empty */ }
        /** activity_cameraに対して */
        public static int activity_camera = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() { /* empty */ }
        /** ic_launcherに対して */
        public static int ic_launcher = 0x7f0d0000;
        /** ic_launcher_roundに対して */
        public static int ic_launcher_round = 0x7f0d0002;
        public static int ic_launcher_background = 0x7f0d0001;
    }
    public static final class raw {
        private raw() { /* empty */ }
        /** face_detection_yunet_2023marに対応 */
        public static int face_detection_yunet_2023mar = 0x7f0f0000;
    }
    public static final class id {
        private id() { /* empty */ }
        /** imageView2に対応 */
        public static int imageView2 = 0x7f0800ee;
        /** camera_viewに対応 */
        public static int camera_view = 0x7f08006f;
        /** imageViewに対応 */
        public static int imageView = 0x7f0800ed;
    }
    public static final class style {
        private style() {  }
        // ---[ style ]---
        /** AppThemeに対応 */
        public static int AppTheme = 0x7f11000b;
        /** Theme_MosaicCameraに対応 */
        public static int Theme_MosaicCamera = 0x7f110276;
    }
    public static final class color {
        private color() { /* empty */ }
        // ---[ color ]---
        /** black */
        public static int black = 0x7f050021;
        /** white */
        public static int white = 0x7f050319;

        public static int purple_200 = 0x7f050304;
        public static int purple_500 = 0x7f050305;
        public static int purple_700 = 0x7f050306;
        public static int teal_200 = 0x7f050313;
        public static int teal_700 = 0x7f050314;
    }
    public static final class xml {
        private xml() {  }
        /** backup_rulesに対応 */
        public static int backup_rules = 0x7f130000;
        /** data_extraction_rulesに対応 */
        public static int data_extraction_rules = 0x7f130001;
    }
    public static final class string {
        private string() { }
        /** app_nameに対して */
        public static int app_name = 0x7f10001c;

        // ---[ strings ]---
        /** mosaic_cameraに対応 */
        public static int mosaic_camera = 0x7f1000a6;

        /** run_cameraに対応 */
        public static int run_camera = 0x7f1000ff;
        /** no_savedに対応 */
        public static int no_saved = 0x7f1000e9;
        /** savedに対応 */
        public static int saved = 0x7f100107;
        /** roughness_of_mosaicに対応 */
        public static int roughness_of_mosaic = 0x7f1000fe;
        /** kind_mosaicに対応 */
        public static int kind_mosaic = 0x7f10007e;
        public static int desc_first = 0x7f10006a;
        public static int desc_fourth = 0x7f10006b;
        public static int desc_second = 0x7f10006c;
        public static int desc_third = 0x7f10006d;
    }

    public static final class drawable {
        private drawable() { /* empty */ }
        public static int ic_launcher_background = 0x7f0700a7;
        public static int ic_launcher_foreground = 0x7f0700a8;
        public static int shape_circle = 0x7f0700f9;
        public static int shape_circle_border = 0x7f0700fa;
    }
}
