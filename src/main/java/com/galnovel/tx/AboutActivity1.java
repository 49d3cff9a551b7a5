package com.galnovel.tx;

/**
 * 关于(设置页的新版本，与AboutActivity相同)。
 */
public class AboutActivity1 extends AboutActivity {
}
