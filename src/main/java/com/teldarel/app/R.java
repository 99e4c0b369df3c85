package com.teldarel.app;

public final class R {
   private R() {
   }

   public static final class drawable {
      public static int ic_notification_bell = 2131034143;
      public static int lmao_vpn_logo = 2131034144;

      private drawable() {
      }
   }

   public static final class string {
      public static int app_name = 2131296259;
      public static int news_changes = 2131296367;
      public static int news_close = 2131296368;
      public static int news_empty = 2131296369;
      public static int news_important = 2131296370;
      public static int news_install = 2131296371;
      public static int news_loading = 2131296372;
      public static int news_mark_read = 2131296373;
      public static int news_offline = 2131296374;
      public static int news_read = 2131296375;
      public static int news_read_all = 2131296376;
      public static int news_refresh = 2131296377;
      public static int news_settings = 2131296378;
      public static int news_subtitle = 2131296379;
      public static int news_title = 2131296380;
      public static int news_unread_count = 2131296381;
      public static int news_update = 2131296382;
      public static int news_update_title = 2131296383;
      public static int support_category_account = 2131296411;
      public static int support_category_billing = 2131296412;
      public static int support_category_connection = 2131296413;
      public static int support_category_hint = 2131296414;
      public static int support_category_installation = 2131296415;
      public static int support_category_other = 2131296416;
      public static int support_category_prefix = 2131296417;
      public static int support_category_speed = 2131296418;
      public static int support_category_title = 2131296419;
      public static int support_category_websites = 2131296420;
      public static int support_change_category = 2131296421;
      public static int support_continue_chat = 2131296422;
      public static int support_loading_chat = 2131296423;
      public static int support_new_topic = 2131296424;
      public static int support_write_message = 2131296425;

      private string() {
      }
   }

   public static final class style {
      public static int Theme_TeldaRel = 2131361803;

      private style() {
      }
   }

   public static final class xml {
      public static int update_file_paths = 2131492865;

      private xml() {
      }
   }
}
