/**
 * The stages' tables: their waves and background layers, and the texts of the screens.
 */
public final class StageData {

    /**
     * Stage numbers start here; loadWaves subtracts 1 to index the tables.
     */
    static final byte firstStage = 1;

    // Per stage: boss flag, then y and scroll speed of background layers 0, 1 and 2.
    static final int[][] stageParams = {
        {0, 0, 1, 150, 2, 200, 3},
        {0, 0, 1, 160, 2, 200, 3},
        {1, 0, 1, 150, 2, 196, 4}
    };

    // A wave: row 0 {frames before spawning}, then rows {kind, count, unit type, optional start
    // delay in tens of frames}. Each stage ends with its boss.
    private static final byte[][][][] WAVES = {
        {
            {{20}, {0, 5, 0}},
            {{20}, {1, 4, 1}, {-1, 4, 2, 3}},
            {{20}, {10, 2, 6}, {0, 4, 4}},
            {{30}, {21, 1, 10}}
        },
        {
            {{20}, {-1, 6, 3}},
            {{20}, {0, 4, 5}, {1, 4, 2, 4}},
            {{20}, {10, 2, 7}, {-1, 5, 1}},
            {{30}, {22, 1, 9}}
        },
        {
            {{20}, {1, 6, 5}, {0, 3, 4, 5}},
            {{20}, {10, 1, 6}, {10, 1, 7, 6}},
            {{20}, {0, 5, 3}, {-1, 5, 2, 2}},
            {{30}, {23, 1, 8}}
        }
    };

    /**
     * Indexes 0 to 6 are the menu labels in MENU_SCENES order, 7 help, 8 about, 9 vibration label,
     * 10 quit question, 11 continue prompt, 12 and 13 the soft key labels, 14 and 15 on and off,
     * 16 name prompt, 17 loading.
     */
    private static final String[] TEXTS = {
        "新游戏", "继续游戏", "设置", "排行榜", "帮助", "关于", "退出",
        "方向键  移动\n自动射击\n1键 3键  换武器\n9键  炸弹\n右软键  暂停\n左软键  回菜单\n\n按任意键返回",
        "海底射击\n\n三关 各有首领\n\n按任意键返回",
        "震动: ", "确定退出游戏?", "按任意键继续", "是", "否", "开", "关", "请输入姓名", "载入中..."
    };

    /** The waves of a stage, 1 to 3. */
    public static byte[][][] loadWaves(int stage) {
        // Stage 1 maps to WAVES[0]; numbers outside 1 to 3 throw ArrayIndexOutOfBoundsException.
        return WAVES[stage - 1];
    }

    public static String text(int i) {
        return TEXTS[i];
    }
}
