package com.valsanor.notainvoiceolshop;

public final class R {
    private R() {}

    public static final class animator {
        public static final int button_state_list_anim = 2130837504;

        private animator() {}
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int colorAccent = 2131034164;
        public static final int colorPrimary = 2131034180;
        public static final int colorPrimaryDark = 2131034181;
        public static final int ic_launcher_background = 2131034246;
        public static final int white = 2131034926;

        private color() {}
    }

    public static final class drawable {
        public static final int a1 = 2131165224;
        public static final int a10 = 2131165225;
        public static final int a11 = 2131165226;
        public static final int a12 = 2131165227;
        public static final int a13 = 2131165228;
        public static final int a2 = 2131165229;
        public static final int a3 = 2131165230;
        public static final int a4 = 2131165231;
        public static final int a5 = 2131165232;
        public static final int a6 = 2131165233;
        public static final int a7 = 2131165234;
        public static final int a8 = 2131165235;
        public static final int a9 = 2131165236;
        public static final int aboutus = 2131165316;
        public static final int add = 2131165317;
        public static final int anibutton = 2131165321;
        public static final int b1 = 2131165324;
        public static final int b10 = 2131165325;
        public static final int b2 = 2131165326;
        public static final int b3 = 2131165327;
        public static final int b4 = 2131165328;
        public static final int b5 = 2131165329;
        public static final int b6 = 2131165330;
        public static final int b7 = 2131165331;
        public static final int b8 = 2131165332;
        public static final int b9 = 2131165333;
        public static final int back = 2131165334;
        public static final int backgroud = 2131165335;
        public static final int background = 2131165336;
        public static final int baseline_save_24 = 2131165337;
        public static final int baseline_share_24 = 2131165338;
        public static final int bl = 2131165339;
        public static final int bt = 2131165340;
        public static final int coloredbutton = 2131165349;
        public static final int custom_rectangle = 2131165369;
        public static final int debet = 2131165370;
        public static final int donasi = 2131165377;
        public static final int download = 2131165378;
        public static final int forgotpassword = 2131165380;
        public static final int gl = 2131165381;
        public static final int googlebutton = 2131165382;
        public static final int gradientbutton = 2131165385;
        public static final int gradientbutton2 = 2131165386;
        public static final int homeicon = 2131165387;
        public static final int ic_add_signs_svgrepo_com = 2131165388;
        public static final int ic_arrow_upward_black_24dp = 2131165391;
        public static final int ic_contacts_black_24dp = 2131165403;
        public static final int ic_file_upload_black_24dp = 2131165404;
        public static final int ic_home_black_24dp = 2131165406;
        public static final int ic_launcher_foreground = 2131165408;
        public static final int ic_person_black_24dp = 2131165416;
        public static final int ic_power_settings_new_black_24dp = 2131165417;
        public static final int ic_print_black_24dp = 2131165418;
        public static final int ic_receipt_transfer = 2131165419;
        public static final int ic_settings = 2131165423;
        public static final int kembali = 2131165425;
        public static final int kontan = 2131165426;
        public static final int kost = 2131165427;
        public static final int kredit = 2131165428;
        public static final int laptop = 2131165429;
        public static final int laundry = 2131165430;
        public static final int lazada = 2131165431;
        public static final int leaf = 2131165432;
        public static final int logoo = 2131165433;
        public static final int lunas = 2131165434;
        public static final int mainactivitybutton = 2131165446;
        public static final int paper = 2131165510;
        public static final int pdf = 2131165511;
        public static final int plus = 2131165512;
        public static final int qr = 2131165513;
        public static final int rect = 2131165514;
        public static final int recttrans = 2131165515;
        public static final int refund = 2131165516;
        public static final int salon = 2131165517;
        public static final int servis = 2131165518;
        public static final int shopee = 2131165519;
        public static final int stempel = 2131165520;
        public static final int stempellunas = 2131165521;
        public static final int tableborder = 2131165522;
        public static final int taskinvoice = 2131165523;
        public static final int tiktok = 2131165525;
        public static final int tokped = 2131165526;
        public static final int wave_header = 2131165529;

        private drawable() {}
    }

    public static final class id {
        public static final int Aestetik = 2131230721;
        public static final int Ancient_Paper = 2131230722;
        public static final int Asik = 2131230723;
        public static final int Bahagia = 2131230726;
        public static final int Bunga = 2131230727;
        public static final int Ceria = 2131230729;
        public static final int Crystal = 2131230732;
        public static final int Flower = 2131230734;
        public static final int Gray_Flower = 2131230735;
        public static final int Green_Brush = 2131230736;
        public static final int Jaring = 2131230738;
        public static final int Jewel = 2131230739;
        public static final int Kertas = 2131230740;
        public static final int Leaf = 2131230741;
        public static final int Modern = 2131230743;
        public static final int Nasikuning = 2131230745;
        public static final int NotaCard = 2131230746;
        public static final int NotakostCard = 2131230747;
        public static final int Old_paper = 2131230748;
        public static final int Paper = 2131230749;
        public static final int Pink = 2131230750;
        public static final int Profile = 2131230751;
        public static final int QRCodeCard = 2131230752;
        public static final int Simpel = 2131230758;
        public static final int Square = 2131230759;
        public static final int action_export_excel = 2131230809;
        public static final int action_overflow = 2131230816;
        public static final int adView = 2131230820;
        public static final int amount = 2131230829;
        public static final int amount1 = 2131230830;
        public static final int amount10 = 2131230831;
        public static final int amount2 = 2131230832;
        public static final int amount3 = 2131230833;
        public static final int amount4 = 2131230834;
        public static final int amount5 = 2131230835;
        public static final int amount6 = 2131230836;
        public static final int amount7 = 2131230837;
        public static final int amount8 = 2131230838;
        public static final int amount9 = 2131230839;
        public static final int amountCustomer = 2131230840;
        public static final int anakmuda = 2131230841;
        public static final int analyticsCard = 2131230842;
        public static final int barChart = 2131230854;
        public static final int bengkelCard = 2131230859;
        public static final int biru = 2131230861;
        public static final int btnGallery = 2131230874;
        public static final int btn_add_tiered_rule = 2131230875;
        public static final int btn_camera_scan = 2131230876;
        public static final int btn_close = 2131230877;
        public static final int btn_connect_printer = 2131230878;
        public static final int btn_copy_token = 2131230879;
        public static final int btn_export_pdf = 2131230880;
        public static final int btn_full = 2131230881;
        public static final int btn_generate_preview = 2131230882;
        public static final int btn_pick_image = 2131230883;
        public static final int btn_print = 2131230884;
        public static final int btn_print_receipt = 2131230885;
        public static final int btn_reset_form = 2131230886;
        public static final int btn_save_lunas = 2131230888;
        public static final int btn_select_logo = 2131230890;
        public static final int btn_send_whatsapp = 2131230891;
        public static final int btn_share = 2131230892;
        public static final int btn_share_receipt = 2131230893;
        public static final int btn_test_print = 2131230894;
        public static final int btn_upload_screenshot = 2131230896;
        public static final int btn_view_history = 2131230897;
        public static final int convert_to_pdf_button = 2131230929;
        public static final int customerAddress = 2131230939;
        public static final int customerMobile = 2131230940;
        public static final int customerName = 2131230941;
        public static final int customerPincode = 2131230942;
        public static final int description = 2131230952;
        public static final int description1 = 2131230953;
        public static final int description10 = 2131230954;
        public static final int description2 = 2131230955;
        public static final int description3 = 2131230956;
        public static final int description4 = 2131230957;
        public static final int description5 = 2131230958;
        public static final int description6 = 2131230959;
        public static final int description7 = 2131230960;
        public static final int description8 = 2131230961;
        public static final int description9 = 2131230962;
        public static final int discount = 2131230975;
        public static final int et_account_number = 2131231000;
        public static final int et_admin_fee = 2131231001;
        public static final int et_bank_provider = 2131231002;
        public static final int et_date_time = 2131231003;
        public static final int et_merchant_address = 2131231004;
        public static final int et_merchant_name = 2131231005;
        public static final int et_nominal = 2131231006;
        public static final int et_notes = 2131231007;
        public static final int et_pln_token = 2131231008;
        public static final int et_recipient_name = 2131231009;
        public static final int et_ref_number = 2131231010;
        public static final int et_rule_admin_fee = 2131231011;
        public static final int et_rule_max_nominal = 2131231012;
        public static final int et_rule_min_nominal = 2131231013;
        public static final int et_sender_account = 2131231014;
        public static final int et_sender_bank = 2131231015;
        public static final int et_sender_name = 2131231016;
        public static final int et_watermark_text = 2131231017;
        public static final int fabb = 2131231028;
        public static final int galeriCard = 2131231046;
        public static final int galery = 2131231047;
        public static final int gallery_number = 2131231048;
        public static final int gstNumbe = 2131231058;
        public static final int headerLayout = 2131231059;
        public static final int image = 2131231079;
        public static final int image_analytics = 2131231080;
        public static final int image_print = 2131231081;
        public static final int image_struk_transfer = 2131231082;
        public static final int image_view1 = 2131231083;
        public static final int image_view20 = 2131231084;
        public static final int image_view21 = 2131231085;
        public static final int image_view22 = 2131231086;
        public static final int image_view23 = 2131231087;
        public static final int image_view24 = 2131231088;
        public static final int image_view25 = 2131231089;
        public static final int image_view26 = 2131231090;
        public static final int image_view28 = 2131231091;
        public static final int image_view29 = 2131231092;
        public static final int img = 2131231093;
        public static final int imgGallery = 2131231094;
        public static final int img_full = 2131231095;
        public static final int insertBtn = 2131231100;
        public static final int invoiceDate = 2131231102;
        public static final int invoiceNo = 2131231103;
        public static final int invoicePage = 2131231104;
        public static final int iv_preview = 2131231108;
        public static final int iv_receipt_preview = 2131231109;
        public static final int iv_store_logo_preview = 2131231113;
        public static final int kembali = 2131231116;
        public static final int laundryCard = 2131231118;
        public static final int layout_bottom_actions = 2131231120;
        public static final int layout_settings_header = 2131231123;
        public static final int ll_settings_content_body = 2131231133;
        public static final int ll_tiered_rules_container = 2131231134;
        public static final int ll_tiered_rules_section = 2131231135;
        public static final int ll_watermark_settings = 2131231136;
        public static final int lv_loading = 2131231137;
        public static final int next = 2131231208;
        public static final int otherCharges = 2131231238;
        public static final int otherInfo1 = 2131231239;
        public static final int otherInfo2 = 2131231240;
        public static final int pdfCard = 2131231254;
        public static final int printBluetoothCard = 2131231261;
        public static final int progress_bar = 2131231262;
        public static final int qty = 2131231265;
        public static final int qty1 = 2131231266;
        public static final int qty10 = 2131231267;
        public static final int qty2 = 2131231268;
        public static final int qty3 = 2131231269;
        public static final int qty4 = 2131231270;
        public static final int qty5 = 2131231271;
        public static final int qty6 = 2131231272;
        public static final int qty7 = 2131231273;
        public static final int qty8 = 2131231274;
        public static final int qty9 = 2131231275;
        public static final int quality_label = 2131231276;
        public static final int quality_radio_group = 2131231277;
        public static final int radio_high = 2131231279;
        public static final int radio_low = 2131231280;
        public static final int radio_medium = 2131231281;
        public static final int rate = 2131231282;
        public static final int rate1 = 2131231283;
        public static final int rate10 = 2131231284;
        public static final int rate2 = 2131231285;
        public static final int rate3 = 2131231286;
        public static final int rate4 = 2131231287;
        public static final int rate5 = 2131231288;
        public static final int rate6 = 2131231289;
        public static final int rate7 = 2131231290;
        public static final int rate8 = 2131231291;
        public static final int rate9 = 2131231292;
        public static final int rb_58mm = 2131231294;
        public static final int rb_88mm = 2131231295;
        public static final int rb_paper_58 = 2131231296;
        public static final int rb_paper_80 = 2131231297;
        public static final int recyclerview_gallery_images = 2131231302;
        public static final int rg_paper_size = 2131231305;
        public static final int sNo = 2131231313;
        public static final int sNo1 = 2131231314;
        public static final int sNo10 = 2131231315;
        public static final int sNo2 = 2131231316;
        public static final int sNo3 = 2131231317;
        public static final int sNo4 = 2131231318;
        public static final int sNo5 = 2131231319;
        public static final int sNo6 = 2131231320;
        public static final int sNo7 = 2131231321;
        public static final int sNo8 = 2131231322;
        public static final int sNo9 = 2131231323;
        public static final int salonCard = 2131231324;
        public static final int save = 2131231325;
        public static final int select_image_button = 2131231347;
        public static final int selected_image_view = 2131231349;
        public static final int selected_images_count = 2131231350;
        public static final int servisCard = 2131231352;
        public static final int shopAddres = 2131231355;
        public static final int shopEmai = 2131231356;
        public static final int shopMobil = 2131231357;
        public static final int shopNam = 2131231358;
        public static final int shopPincod = 2131231359;
        public static final int shopRekening = 2131231360;
        public static final int spinner_admin_fee_type = 2131231376;
        public static final int spinner_category = 2131231377;
        public static final int spinner_code_type = 2131231378;
        public static final int spinner_template = 2131231379;
        public static final int spinner_watermark_style = 2131231380;
        public static final int stempel = 2131231397;
        public static final int stempellazada = 2131231398;
        public static final int stempellunas = 2131231399;
        public static final int stempelrefund = 2131231400;
        public static final int stempelshopee = 2131231401;
        public static final int stempeltiktok = 2131231402;
        public static final int stempeltoped = 2131231403;
        public static final int strukTransferCard = 2131231406;
        public static final int switch_enable_watermark = 2131231410;
        public static final int switch_only_8_digit_ref = 2131231411;
        public static final int switch_show_admin_fee = 2131231412;
        public static final int tax = 2131231427;
        public static final int teks = 2131231428;
        public static final int tentangCard = 2131231429;
        public static final int terbilangTextView = 2131231430;
        public static final int til_pln_token = 2131231447;
        public static final int toolbar = 2131231453;
        public static final int total = 2131231456;
        public static final int tv_nominal_helper = 2131231474;
        public static final int tv_ocr_status = 2131231475;
        public static final int tv_status = 2131231478;
        public static final int tv_today_count = 2131231479;
        public static final int tv_today_profit = 2131231480;
        public static final int tv_toggle_settings_arrow = 2131231481;
        public static final int tv_total_bayar = 2131231482;
        public static final int txt_image_name = 2131231483;
        public static final int viewPdf = 2131231490;
        public static final int webView1 = 2131231499;
        public static final int webView2 = 2131231500;
        public static final int webView20 = 2131231501;
        public static final int webView21 = 2131231502;
        public static final int webView7 = 2131231503;
        public static final int webView8 = 2131231504;

        private id() {}
    }

    public static final class layout {
        public static final int activity_about_ereceipt = 2131427356;
        public static final int activity_analytics = 2131427357;
        public static final int activity_bengkel = 2131427358;
        public static final int activity_customer_detail = 2131427360;
        public static final int activity_full_view = 2131427361;
        public static final int activity_galeri = 2131427362;
        public static final int activity_home = 2131427363;
        public static final int activity_laundry = 2131427364;
        public static final int activity_lunas = 2131427365;
        public static final int activity_notakost = 2131427366;
        public static final int activity_pdf = 2131427367;
        public static final int activity_print_bluetooth = 2131427368;
        public static final int activity_qr = 2131427369;
        public static final int activity_salon = 2131427370;
        public static final int activity_servis = 2131427371;
        public static final int activity_splash = 2131427372;
        public static final int activity_transaction_detail = 2131427373;
        public static final int activity_transfer_receipt = 2131427374;
        public static final int activity_view = 2131427375;
        public static final int custom_dialog = 2131427381;
        public static final int dialog_add_tiered_rule = 2131427398;
        public static final int gallery_item = 2131427402;
        public static final int list_item_invoice = 2131427405;
        public static final int navigation_header = 2131427457;

        private layout() {}
    }

    public static final class menu {
        public static final int menu_save = 2131558401;
        public static final int right_menu = 2131558402;

        private menu() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131623936;
        public static final int ic_launcher_foreground = 2131623937;
        public static final int ic_launcher_round = 2131623938;

        private mipmap() {}
    }

    public static final class string {
        public static final int Close = 2131755008;
        public static final int Open = 2131755009;
        public static final int app_name = 2131755038;
        public static final int bluetooth_disabled_toast = 2131755040;
        public static final int bluetooth_not_supported_toast = 2131755041;
        public static final int connecting_toast = 2131755077;
        public static final int failed_load_image_toast = 2131755085;
        public static final int permission_needed_toast = 2131755217;
        public static final int print_failed_toast = 2131755221;
        public static final int print_success_toast = 2131755222;
        public static final int printer_selected_toast = 2131755223;
        public static final int printer_status_connected = 2131755224;
        public static final int printer_status_disconnected = 2131755225;
        public static final int select_image_first_toast = 2131755237;
        public static final int test_print_btn = 2131755241;
        public static final int test_print_toast = 2131755242;

        private string() {}
    }

    public static final class style {
        public static final int AppTheme = 2131820555;
        public static final int AppTheme_NoActionBar = 2131820556;

        private style() {}
    }

    public static final class xml {
        public static final int provider_paths = 2131951619;

        private xml() {}
    }
}
