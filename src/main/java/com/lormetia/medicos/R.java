package com.lormetia.medicos;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 0x7f050006;

    public static int talkocrm_logo = 0x7f050014;

    public static int talkocrm_logo_transparent = 0x7f050015;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0c0000;
  }
}
