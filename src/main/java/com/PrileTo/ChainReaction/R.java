package com.PrileTo.ChainReaction;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */

public final class R {
    private R() {}
    public static final class array {
        public static final int board_sizes=0x7f030000;
        public static final int board_sizes_val=0x7f030001;
        public static final int cpu_difficulty_entries=0x7f030002;
        public static final int cpu_difficulty_values=0x7f030003;
        public static final int grid_style_entries=0x7f030004;
        public static final int grid_style_values=0x7f030005;
        public static final int palette_entries=0x7f030006;
        public static final int palette_values=0x7f030007;
        public static final int players=0x7f030008;
        public static final int players_val=0x7f030009;
        public static final int sfx=0x7f03000a;
        public static final int theme_entries=0x7f03000b;
        public static final int theme_values=0x7f03000c;
        private array() {}
    }
    public static final class drawable {
        public static final int achievement_badge_locked=0x7f080000;
        public static final int achievement_badge_unlocked=0x7f080001;
        public static final int achievement_card_bg=0x7f080002;
        public static final int icon=0x7f08001b;
        public static final int playicon=0x7f08002a;
        private drawable() {}
    }
    public static final class id {
        public static final int TextView01=0x7f090000;
        public static final int TextView02=0x7f090001;
        public static final int TextView03=0x7f090002;
        public static final int TextView04=0x7f090003;
        public static final int TextView05=0x7f090004;
        public static final int TextView06=0x7f090005;
        public static final int TextView07=0x7f090006;
        public static final int btnHost=0x7f090037;
        public static final int btnJoin=0x7f090038;
        public static final int btnP1Sound=0x7f090039;
        public static final int btnP2Sound=0x7f09003a;
        public static final int btnP3Sound=0x7f09003b;
        public static final int btnP4Sound=0x7f09003c;
        public static final int btnP5Sound=0x7f09003d;
        public static final int btnP6Sound=0x7f09003e;
        public static final int btnP7Sound=0x7f09003f;
        public static final int btnP8Sound=0x7f090040;
        public static final int btnQuickMatch=0x7f090041;
        public static final int btnStop=0x7f090042;
        public static final int chkConfirmMoves=0x7f090043;
        public static final int chkP1Vibrate=0x7f090044;
        public static final int chkP2Vibrate=0x7f090045;
        public static final int chkP3Vibrate=0x7f090046;
        public static final int chkP4Vibrate=0x7f090047;
        public static final int chkP5Vibrate=0x7f090048;
        public static final int chkP6Vibrate=0x7f090049;
        public static final int chkP7Vibrate=0x7f09004a;
        public static final int chkP8Vibrate=0x7f09004b;
        public static final int chkVsCpu=0x7f09004c;
        public static final int cmdAchievements=0x7f09004e;
        public static final int cmdNearby=0x7f09004f;
        public static final int cmdOnline=0x7f090050;
        public static final int cmdPlay=0x7f090051;
        public static final int cmdPullForSettings=0x7f090052;
        public static final int cmdRemoveAds=0x7f090053;
        public static final int cmdResetProgress=0x7f090054;
        public static final int cmdResetStats=0x7f090055;
        public static final int cmdRestorePurchases=0x7f090056;
        public static final int cmdSettings=0x7f090057;
        public static final int cmdStats=0x7f090058;
        public static final int editCode=0x7f09005b;
        public static final int listAchievements=0x7f090067;
        public static final int listDevices=0x7f090068;
        public static final int new_game=0x7f090069;
        public static final int progressAchievement=0x7f090072;
        public static final int redo=0x7f090073;
        public static final int scvInfo=0x7f090077;
        public static final int scvSettings=0x7f090078;
        public static final int sdHandle=0x7f090079;
        public static final int settings=0x7f09007a;
        public static final int slidingDrawer1=0x7f09007b;
        public static final int spnBoardSize=0x7f09007d;
        public static final int spnCpuDifficulty=0x7f09007e;
        public static final int spnGridStyle=0x7f09007f;
        public static final int spnPalette=0x7f090080;
        public static final int spnPlayers=0x7f090081;
        public static final int spnTheme=0x7f090082;
        public static final int tableLayout1=0x7f090084;
        public static final int tableRow1=0x7f090085;
        public static final int tableRow2=0x7f090086;
        public static final int tableRow3=0x7f090087;
        public static final int tableRow4=0x7f090088;
        public static final int tableRow5=0x7f090089;
        public static final int tableRow6=0x7f09008a;
        public static final int tableRow7=0x7f09008b;
        public static final int tableRow8=0x7f09008c;
        public static final int textBoardSize=0x7f09009c;
        public static final int textCode=0x7f09009d;
        public static final int textCodeTitle=0x7f09009e;
        public static final int textCpuDifficulty=0x7f09009f;
        public static final int textDevicesTitle=0x7f0900a0;
        public static final int textGridStyle=0x7f0900a1;
        public static final int textJoinTitle=0x7f0900a2;
        public static final int textPalette=0x7f0900a3;
        public static final int textStatus=0x7f0900a4;
        public static final int textTheme=0x7f0900a5;
        public static final int textTitle=0x7f0900a6;
        public static final int textView1=0x7f0900a7;
        public static final int textView2=0x7f0900a8;
        public static final int textView4=0x7f0900a9;
        public static final int txtAchievementHeader=0x7f0900ac;
        public static final int txtAchievementStatus=0x7f0900ad;
        public static final int txtAchievementSubtitle=0x7f0900ae;
        public static final int txtAchievementTitle=0x7f0900af;
        public static final int txtAchievementsTitle=0x7f0900b0;
        public static final int txtAdsRemoved=0x7f0900b1;
        public static final int txtStats=0x7f0900b2;
        public static final int txtStatsTitle=0x7f0900b3;
        public static final int undo=0x7f0900b4;
        public static final int vP1Col=0x7f0900b5;
        public static final int vP2Col=0x7f0900b6;
        public static final int vP3Col=0x7f0900b7;
        public static final int vP4Col=0x7f0900b8;
        public static final int vP5Col=0x7f0900b9;
        public static final int vP6Col=0x7f0900ba;
        public static final int vP7Col=0x7f0900bb;
        public static final int vP8Col=0x7f0900bc;
        private id() {}
    }
    public static final class layout {
        public static final int achievement_header=0x7f0b0000;
        public static final int achievement_row=0x7f0b0001;
        public static final int achievements=0x7f0b0002;
        public static final int colourpicker=0x7f0b0006;
        public static final int main=0x7f0b0008;
        public static final int main_fallback=0x7f0b0009;
        public static final int main_with_settings=0x7f0b000a;
        public static final int nearby_lobby=0x7f0b000b;
        public static final int online_lobby=0x7f0b0013;
        public static final int stats=0x7f0b0014;
        private layout() {}
    }
    public static final class menu {
        public static final int menu=0x7f0c0000;
        private menu() {}
    }
    public static final class raw {
        public static final int beep=0x7f0d0000;
        public static final int click=0x7f0d0001;
        public static final int laser=0x7f0d0004;
        public static final int laser2=0x7f0d0005;
        public static final int pop=0x7f0d0006;
        private raw() {}
    }
    public static final class string {
        public static final int achievements=0x7f0e0000;
        public static final int ads_removed=0x7f0e0001;
        public static final int app_name=0x7f0e0003;
        public static final int board_size=0x7f0e0004;
        public static final int choose_grid_style_message=0x7f0e0005;
        public static final int choose_grid_style_title=0x7f0e0006;
        public static final int choose_theme_message=0x7f0e0007;
        public static final int choose_theme_title=0x7f0e0008;
        public static final int color_palette=0x7f0e0009;
        public static final int confirm_moves=0x7f0e001c;
        public static final int cpu_difficulty=0x7f0e001e;
        public static final int game_menu=0x7f0e0022;
        public static final int got_it=0x7f0e0023;
        public static final int grid_style=0x7f0e0024;
        public static final int help=0x7f0e0025;
        public static final int how_to_play=0x7f0e0026;
        public static final int nearby_devices=0x7f0e002b;
        public static final int nearby_disconnected=0x7f0e002c;
        public static final int nearby_host=0x7f0e002d;
        public static final int nearby_join=0x7f0e002e;
        public static final int nearby_multiplayer=0x7f0e002f;
        public static final int nearby_not_supported=0x7f0e0030;
        public static final int nearby_permission_needed=0x7f0e0031;
        public static final int nearby_status_connected_waiting=0x7f0e0032;
        public static final int nearby_status_connecting=0x7f0e0033;
        public static final int nearby_status_discovering=0x7f0e0034;
        public static final int nearby_status_hosting=0x7f0e0035;
        public static final int nearby_status_idle=0x7f0e0036;
        public static final int nearby_stop=0x7f0e0037;
        public static final int new_game=0x7f0e0038;
        public static final int online_code_hint=0x7f0e0044;
        public static final int online_disconnected=0x7f0e0045;
        public static final int online_host=0x7f0e0046;
        public static final int online_invalid_code=0x7f0e0047;
        public static final int online_join=0x7f0e0048;
        public static final int online_multiplayer=0x7f0e0049;
        public static final int online_quick_match=0x7f0e004a;
        public static final int online_room_code=0x7f0e004b;
        public static final int online_status_connected_waiting=0x7f0e004c;
        public static final int online_status_connecting=0x7f0e004d;
        public static final int online_status_hosting=0x7f0e004e;
        public static final int online_status_idle=0x7f0e004f;
        public static final int online_status_matchmaking=0x7f0e0050;
        public static final int online_stop=0x7f0e0051;
        public static final int play_vs_cpu=0x7f0e0052;
        public static final int player_settings=0x7f0e0053;
        public static final int redo=0x7f0e0054;
        public static final int remove_ads=0x7f0e0055;
        public static final int remove_ads_price=0x7f0e0056;
        public static final int reset_stats=0x7f0e0057;
        public static final int restore_purchases=0x7f0e0058;
        public static final int return_to_menu=0x7f0e0059;
        public static final int settings=0x7f0e0061;
        public static final int stats=0x7f0e0062;
        public static final int theme=0x7f0e0064;
        public static final int tutorial_message=0x7f0e0065;
        public static final int undo=0x7f0e0066;
        private string() {}
    }
    public static final class style {
        public static final int Theme_ChainReaction=0x7f0f0005;
        public static final int Theme_ChainReaction_Game=0x7f0f0006;
        private style() {}
    }
    public static final class xml {
        public static final int nonfragprefs=0x7f110003;
        public static final int otherprefs=0x7f110004;
        public static final int p1prefs=0x7f110005;
        public static final int p2prefs=0x7f110006;
        public static final int p3prefs=0x7f110007;
        public static final int p4prefs=0x7f110008;
        public static final int p5prefs=0x7f110009;
        public static final int p6prefs=0x7f11000a;
        public static final int p7prefs=0x7f11000b;
        public static final int p8prefs=0x7f11000c;
        public static final int preference_headers=0x7f11000d;
        private xml() {}
    }
}
