package net.lorreren.chemdj;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg = 2131034145;

    public static int black = 2131034146;

    public static int white = 2131034888;
  }

  public static final class id {
    private id() {}

    public static int btnDownload = 2131230809;

    public static int btnLogin = 2131230810;

    public static int btnNext = 2131230811;

    public static int btnOffline = 2131230812;

    public static int btnOfflineItem = 2131230813;

    public static int btnPlayItem = 2131230814;

    public static int btnPlayPause = 2131230815;

    public static int btnPrev = 2131230816;

    public static int btnQueueItem = 2131230817;

    public static int btnSearch = 2131230818;

    public static int etPass = 2131230890;

    public static int etSearch = 2131230891;

    public static int etUser = 2131230892;

    public static int loginPanel = 2131230950;

    public static int playerPanel = 2131231056;

    public static int ratingNow = 2131231064;

    public static int ratingSong = 2131231065;

    public static int rvSongs = 2131231076;

    public static int tvNowPlaying = 2131231182;

    public static int tvOfflineStatus = 2131231183;

    public static int tvSubtitle = 2131231184;

    public static int tvTitle = 2131231185;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;

    public static int item_song = 2131427375;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689500;
  }

  public static final class style {
    private style() {}

    public static int Theme_ChemDJ = 2131755558;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 2131886080;
  }
}
