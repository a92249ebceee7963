/**
 * Constant tables kept on an interface, so every field is implicitly public, static and final,
 * though the contents of the arrays can still be changed. highScores holds twelve rows of ten
 * scores, and each row runs from highest to lowest. characterNames lists ten names. soundNames
 * lists twenty-five resource names, and the same whale-jump name sits at both index 20 and index
 * 24, so those two indices name one sound.
 */
interface GameConstants {
    int[][] highScores = {
        {4000, 3993, 3651, 2647, 2368, 1480, 1398, 1334, 1236, 771},
        {2000, 1880, 986, 864, 835, 738, 530, 476, 458, 400},
        {1454, 1137, 792, 564, 553, 367, 336, 330, 325, 300},
        {1200, 1110, 828, 709, 697, 613, 610, 536, 475, 363},
        {2000, 1848, 1155, 1091, 1086, 933, 864, 859, 807, 602},
        {1300, 1242, 1064, 638, 320, 248, 192, 184, 162, 102},
        {2700, 2602, 2553, 1625, 493, 398, 387, 345, 317, 199},
        {2000, 1850, 1705, 1159, 708, 610, 563, 483, 421, 355},
        {2000, 1926, 1850, 1830, 1820, 1806, 1750, 1688, 1676, 1664},
        {750, 603, 549, 408, 342, 304, 281, 271, 232, 145},
        {2200, 2173, 1166, 1069, 921, 858, 835, 703, 646, 526},
        {1300, 1186, 940, 751, 685, 625, 600, 540, 320, 244}
    };
    String[] characterNames = {
        "Ace", "Blaze", "Comet", "Dash", "Echo",
        "Flash", "Gizmo", "Hex", "Ivy", "Jinx"
    };

    String[] soundNames = {
        "m_minigame_03", "m_minigame_04", "sfx_bgm_whale_breathe",
        "sfx_bgm_asteroid", "sfx_bgm_banana_boat",
        "m_minigame_02", "m_minigame_08", "m_minigame_01",
        "m_minigame_06", "m_minigame_07", "m_minigame_05",
        "sfx_bgm_bubble_shot", "sfx_game_start", "sfx_game_over",
        "sfx_level_up", "sfx_shell", "sfx_game_siren",
        "sfx_asteroid_jump", "sfx_banana_boat_wheel", "sfx_bubble_shot_fire",
        "sfx_whale_jump", "m_intro", "sfx_game_open", "m_character_select",
        "sfx_whale_jump"
    };
}
