/*
 * Holds drawable resource IDs as interface constants: two single images, a five-by-five table of
 * images grouped in rows, and a five-entry list whose length matches the table's row count.
 */
package com.brarezo.myfirstdrawings;

/**
 * Code that implements or references this interface reads these values as public static final
 * fields, and the interface declares no methods.
 */
public interface Constants {

    final static int MENU_DECORATOR_RES_ID = R.drawable.coin_lite;

    final static int UNLOCK_RES_ID = R.drawable.buy_fullversion;

    /**
     * Five rows of five drawable IDs each, so both indexes of [row][col] run from 0 to 4; for
     * example, MODELS[2][4] is dessin_03_05.
     */
    final static int MODELS[][] = {
            {
                    R.drawable.dessin_01_01,
                    R.drawable.dessin_01_02,
                    R.drawable.dessin_01_03,
                    R.drawable.dessin_01_04,
                    R.drawable.dessin_01_05
            },
            {
                    R.drawable.dessin_02_01,
                    R.drawable.dessin_02_02,
                    R.drawable.dessin_02_03,
                    R.drawable.dessin_02_04,
                    R.drawable.dessin_02_05
            },
            {
                    R.drawable.dessin_03_01,
                    R.drawable.dessin_03_02,
                    R.drawable.dessin_03_03,
                    R.drawable.dessin_03_04,
                    R.drawable.dessin_03_05
            },
            {
                    R.drawable.dessin_04_01,
                    R.drawable.dessin_04_02,
                    R.drawable.dessin_04_03,
                    R.drawable.dessin_04_04,
                    R.drawable.dessin_04_05
            },
            {
                    R.drawable.dessin_05_01,
                    R.drawable.dessin_05_02,
                    R.drawable.dessin_05_03,
                    R.drawable.dessin_05_04,
                    R.drawable.dessin_05_05
            },
    };
    /**
     * Like every interface field, this is implicitly public static final. ITEMS[i] and row
     * MODELS[i] carry the same two-digit number, so index 0 pairs vignette_01 with dessin_01_01
     * through dessin_01_05.
     */
    int ITEMS[] = {
            R.drawable.vignette_01,
            R.drawable.vignette_02,
            R.drawable.vignette_03,
            R.drawable.vignette_04,
            R.drawable.vignette_05
    };
}
