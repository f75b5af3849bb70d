/*
 * Maps forum names, including remote variants, onto a fixed set of display names, local icons and
 * section groups. normalizeName is the shared step: it strips spacing and markers and folds known
 * variant names into canonical names. Those canonical names then key the icon map and the layout
 * lookups. localizeSections rebuilds the remote section list in the fixed SECTION_LAYOUT order. It
 * takes each forum from the remote data when a name matches and from the built-in defaults
 * otherwise, and drops remote forums whose names are not in the layout.
 */
package com.lannorix.cloud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class BoardLocalizer {
    /**
     * Keyed by canonical names as produced by normalizeName, and the values are drawable resource
     * ids.
     */
    private static final Map<String, Integer> ICON_MAP = new LinkedHashMap<>();
    /**
     * Maps a variant name to its canonical name. Lookup happens only after normalizeName has
     * removed spaces and converted full-width slashes, so the keys are written in that normalized
     * form.
     */
    private static final Map<String, String> NAME_ALIASES;
    private static final String SEC_ENTERTAINMENT = "娱乐分享区";
    private static final String SEC_HOT = "热门资源区";
    private static final String SEC_LIFE = "生活休闲区";
    private static final String SEC_PLAZA = "社区广场区";
    private static final String SEC_WELFARE = "福利资源区";
    /**
     * Section title to its forum names in display order; the insertion order here fixes the order
     * of the sections that localizeSections returns.
     */
    private static final Map<String, List<String>> SECTION_LAYOUT;

    static {
        ICON_MAP.put("精品软件", Integer.valueOf(R.drawable.ic_board_jingpinruanjian));
        ICON_MAP.put("免费福利", Integer.valueOf(R.drawable.ic_board_mianfeifuli));
        ICON_MAP.put("免费游戏", Integer.valueOf(R.drawable.ic_board_mianfeiyouxi));
        ICON_MAP.put("吃瓜群众", Integer.valueOf(R.drawable.ic_board_chiguaqunzhong));
        ICON_MAP.put("游戏辅助", Integer.valueOf(R.drawable.ic_board_youxifuzhu));
        ICON_MAP.put("直装辅助", Integer.valueOf(R.drawable.ic_board_zhizhuangfuzhu));
        ICON_MAP.put("开源交流", Integer.valueOf(R.drawable.ic_board_kaiyuanjiaoliu));
        ICON_MAP.put("技术交流", Integer.valueOf(R.drawable.ic_board_jishujiaoliu));
        ICON_MAP.put("开车资源", Integer.valueOf(R.drawable.ic_board_kaicheziyuan));
        ICON_MAP.put("次元美图", Integer.valueOf(R.drawable.ic_board_ciyuanmeitu));
        ICON_MAP.put("黄油资源", Integer.valueOf(R.drawable.ic_board_huangyouziyuan));
        ICON_MAP.put("聊天交友", Integer.valueOf(R.drawable.ic_board_liaotianjiaoyou));
        ICON_MAP.put("虚假举报", Integer.valueOf(R.drawable.ic_board_xujiagjubao));
        ICON_MAP.put("申请专区", Integer.valueOf(R.drawable.ic_board_shenqingzhuanqu));
        ICON_MAP.put("交易出售", Integer.valueOf(R.drawable.ic_board_jiaoyichushou));
        ICON_MAP.put("悬赏问答", Integer.valueOf(R.drawable.ic_board_xuanshangwenda));
        ICON_MAP.put("骗子曝光", Integer.valueOf(R.drawable.ic_board_pianzibaoguang));
        ICON_MAP.put("扣扣专区", Integer.valueOf(R.drawable.ic_board_qqzhuanqu));
        ICON_MAP.put("QQ专区", Integer.valueOf(R.drawable.ic_board_qqzhuanqu));
        NAME_ALIASES = new LinkedHashMap<>();
        NAME_ALIASES.put("普通软件", "游戏辅助");
        NAME_ALIASES.put("综合游戏", "游戏辅助");
        NAME_ALIASES.put("王者/吃鸡", "游戏辅助");
        NAME_ALIASES.put("王者吃鸡", "游戏辅助");
        NAME_ALIASES.put("原神/大世界", "游戏辅助");
        NAME_ALIASES.put("原神大世界", "游戏辅助");
        NAME_ALIASES.put("直装/Mod", "直装辅助");
        NAME_ALIASES.put("直装MOD", "直装辅助");
        NAME_ALIASES.put("原创资源", "开源交流");
        NAME_ALIASES.put("软件源码", "开源交流");
        NAME_ALIASES.put("其他源码", "技术交流");
        NAME_ALIASES.put("老司机资源", "开车资源");
        NAME_ALIASES.put("美图福利", "次元美图");
        NAME_ALIASES.put("资源动画", "次元美图");
        NAME_ALIASES.put("扣扣专区", "吃瓜群众");
        NAME_ALIASES.put("QQ专区", "吃瓜群众");
        NAME_ALIASES.put("搞机模块", "技术交流");
        NAME_ALIASES.put("搞机/模块", "技术交流");
        SECTION_LAYOUT = new LinkedHashMap<>();
        SECTION_LAYOUT.put(SEC_ENTERTAINMENT, Arrays.asList("精品软件", "免费福利", "免费游戏", "吃瓜群众"));
        SECTION_LAYOUT.put(SEC_HOT, Arrays.asList("游戏辅助", "直装辅助", "开源交流", "技术交流"));
        SECTION_LAYOUT.put(SEC_WELFARE, Arrays.asList("开车资源", "次元美图", "黄油资源"));
        SECTION_LAYOUT.put(SEC_LIFE, Arrays.asList("聊天交友", "虚假举报"));
        SECTION_LAYOUT.put(SEC_PLAZA, Arrays.asList("申请专区", "交易出售", "悬赏问答", "骗子曝光"));
    }

    private BoardLocalizer() {
    }

    /**
     * The name is normalized first, so variants share an icon: "QQ专区" becomes 扣扣专区, whose alias is
     * 吃瓜群众, so it gets that forum's icon. Returns 0 when nothing matches.
     */
    public static int resolveLocalIconRes(String forumName) {
        Integer icon = ICON_MAP.get(normalizeName(forumName));
        if (icon != null) {
            return icon.intValue();
        }
        return 0;
    }

    /**
     * Null or empty input returns the defaults. Example: a remote forum named 普通软件 with fid 10
     * normalizes to 游戏辅助, so the hot section shows fid 10 under the name 游戏辅助, and layout names
     * missing from the remote data take the default entries.
     */
    public static List<CommunitySection> localizeSections(List<CommunitySection> remoteSections) {
        if (remoteSections == null || remoteSections.isEmpty()) {
            return defaultSections();
        }
        Map<String, ForumItem> remoteMap = new LinkedHashMap<>();
        Map<String, ForumItem> defaultMap = defaultForumMap();
        for (CommunitySection section : remoteSections) {
            if (section != null) {
                List<ForumItem> forums = section.forums;
                if (forums != null) {
                    for (ForumItem forum : forums) {
                        if (forum != null) {
                            String key = normalizeName(forum.name);
                            // Among remote forums that normalize to the same name, the first one
                            // wins; for example, 综合游戏 appearing after 普通软件 is ignored.
                            if (!key.isEmpty() && !remoteMap.containsKey(key)) {
                                remoteMap.put(key, forum);
                            }
                        }
                    }
                }
            }
        }
        List<CommunitySection> result = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : SECTION_LAYOUT.entrySet()) {
            List<ForumItem> forums = new ArrayList<>();
            for (String displayName : entry.getValue()) {
                ForumItem item = remoteMap.get(normalizeName(displayName));
                if (item == null) {
                    // The default fallback fills a layout slot even when the remote list lacks
                    // that forum.
                    item = defaultMap.get(normalizeName(displayName));
                }
                if (item != null) {
                    // Keeps the source's fid, thread count and icon URL and replaces only the name
                    // with the layout name.
                    forums.add(withDisplayName(item, displayName));
                }
            }
            if (!forums.isEmpty()) {
                result.add(new CommunitySection(entry.getKey(), forums));
            }
        }
        return result.isEmpty() ? defaultSections() : result;
    }

    /**
     * Builds new lists on every call, so callers can change the result without affecting later
     * calls. Fids and thread counts are strings, and the icon URLs are empty.
     */
    public static List<CommunitySection> defaultSections() {
        List<CommunitySection> result = new ArrayList<>();
        addSection(result, SEC_ENTERTAINMENT, item("2", "精品软件", "3850"), item("36", "免费福利", "1082"), item("99", "免费游戏", "213"), item("75", "吃瓜群众", "0"));
        addSection(result, SEC_HOT, item("53", "游戏辅助", "5036"), item("87", "直装辅助", "814"), item("37", "开源交流", "213"), item("66", "技术交流", "0"));
        addSection(result, SEC_WELFARE, item("97", "开车资源", "451"), item("98", "次元美图", "99"), item("108", "黄油资源", "0"));
        addSection(result, SEC_LIFE, item("58", "聊天交友", "51"), item("62", "虚假举报", "2"));
        addSection(result, SEC_PLAZA, item("59", "申请专区", "20"), item("64", "交易出售", "2"), item("63", "悬赏问答", "10"), item("79", "骗子曝光", "7"));
        return result;
    }

    private static void addSection(List<CommunitySection> sections, String title, ForumItem... items) {
        // Copied into an ArrayList because Arrays.asList returns a fixed-size list.
        sections.add(new CommunitySection(title, new ArrayList<>(Arrays.asList(items))));
    }

    private static ForumItem item(String fid, String name, String threads) {
        return new ForumItem(fid, name, threads, "");
    }

    private static ForumItem withDisplayName(ForumItem source, String displayName) {
        // Returns the same instance when the name already matches, so no copy is made.
        if (source == null || displayName == null || displayName.equals(source.name)) {
            return source;
        }
        return new ForumItem(source.fid, displayName, source.threads, source.iconUrl);
    }

    /**
     * Uses the same keying rule as the remote map in localizeSections, so a layout name finds its
     * default entry by normalized name.
     */
    private static Map<String, ForumItem> defaultForumMap() {
        Map<String, ForumItem> map = new LinkedHashMap<>();
        for (CommunitySection section : defaultSections()) {
            if (section != null) {
                List<ForumItem> forums = section.forums;
                if (forums != null) {
                    for (ForumItem forum : forums) {
                        if (forum != null) {
                            String key = normalizeName(forum.name);
                            if (!key.isEmpty() && !map.containsKey(key)) {
                                map.put(key, forum);
                            }
                        }
                    }
                }
            }
        }
        return map;
    }

    private static String normalizeName(String raw) {
        if (raw == null) {
            return "";
        }
        // Order matters: the +2 marker and ASCII and full-width spaces are removed, and full-width
        // slashes converted, before the alias lookup. Example: " 王者／吃鸡 " becomes 王者/吃鸡, then the
        // alias gives 游戏辅助.
        String value = raw.trim().replace("+2", "").replace(" ", "").replace("　", "").replace("／", "/");
        // QQ专区 in any letter case is folded to 扣扣专区 before aliasing, so it ends up as 吃瓜群众.
        if ("QQ专区".equalsIgnoreCase(value)) {
            value = "扣扣专区";
        }
        // Any name containing 直装 and mod in any case, such as 直装 MOD, becomes 直装/Mod, whose alias
        // is 直装辅助.
        if (value.toLowerCase(Locale.ROOT).contains("mod") && value.contains("直装")) {
            value = "直装/Mod";
        }
        String alias = NAME_ALIASES.get(value);
        // Names without an alias come back in their cleaned form.
        return alias != null ? alias : value;
    }
}
