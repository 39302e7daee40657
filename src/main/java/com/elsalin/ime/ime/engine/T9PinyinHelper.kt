/*
 * Maps Latin letters to phone-keypad digits and uses that mapping to turn rime's nine-key preedit
 * into readable pinyin and to fill the syllable bar. formatT9Preedit first calls splitRimePreedit
 * to separate the confirmed Chinese head from the pending ASCII tail. It then spells each digit
 * segment with the matching syllable from the top candidate's comment. matchLeadingSyllables
 * compares a digit string with the digit codes of every syllable in SYLLABLES, which are computed
 * once, on first use.
 */
package com.elsalin.ime.ime.engine

/**
 * 九键拼音辅助：字母与数字键的对应、rime 九键 preedit 的拆分与显示、音节栏候选。
 */
object T9PinyinHelper {
    /**
     * KEY_LETTERS and KEY_DIGITS are read by position: the letter at index i sits on key
     * KEY_DIGITS[i], so a-c give 2, p-s give 7 and w-z give 9. Both strings must stay 26 long and
     * aligned.
     */
    private const val KEY_LETTERS = "abcdefghijklmnopqrstuvwxyz"
    private const val KEY_DIGITS = "22233344455566677778889999"

    /** 全部拼音音节，用于音节栏按数字前缀匹配。 */
    private val SYLLABLES: List<String> = (
        "a ai an ang ao ba bai ban bang bao bei ben beng bi bian biao bie bin bing bo bu " +
            "ca cai can cang cao ce cen ceng cha chai chan chang chao che chen cheng chi chong chou chu " +
            "chua chuai chuan chuang chui chun chuo ci cong cou cu cuan cui cun cuo da dai dan dang dao de " +
            "dei deng di dia dian diao die ding diu dong dou du duan dui dun duo e ei en eng er fa fan fang " +
            "fei fen feng fo fou fu ga gai gan gang gao ge gei gen geng gong gou gu gua guai guan guang gui " +
            "gun guo ha hai han hang hao he hei hen heng hong hou hu hua huai huan huang hui hun huo ji jia " +
            "jian jiang jiao jie jin jing jiong jiu ju juan jue jun ka kai kan kang kao ke ken keng kong kou " +
            "ku kua kuai kuan kuang kui kun kuo la lai lan lang lao le lei leng li lia lian liang liao lie " +
            "lin ling liu lo long lou lu luan lun luo lv lve ma mai man mang mao me mei men meng mi mian " +
            "miao mie min ming miu mo mou mu na nai nan nang nao ne nei nen neng ni nian niang niao nie nin " +
            "ning niu nong nou nu nuan nun nuo nv nve o ou pa pai pan pang pao pei pen peng pi pian piao pie " +
            "pin ping po pou pu qi qia qian qiang qiao qie qin qing qiong qiu qu quan que qun ran rang rao re " +
            "ren reng ri rong rou ru ruan rui run ruo sa sai san sang sao se sen seng sha shai shan shang " +
            "shao she shei shen sheng shi shou shu shua shuai shuan shuang shui shun shuo si song sou su suan " +
            "sui sun suo ta tai tan tang tao te teng ti tian tiao tie ting tong tou tu tuan tui tun tuo wa " +
            "wai wan wang wei wen weng wo wu xi xia xian xiang xiao xie xin xing xiong xiu xu xuan xue xun " +
            "ya yan yang yao ye yi yin ying yo yong you yu yuan yue yun za zai zan zang zao ze zei zen zeng " +
            "zha zhai zhan zhang zhao zhe zhen zheng zhi zhong zhou zhu zhua zhuai zhuan zhuang zhui zhun " +
            "zhuo zi zong zou zu zuan zui zun zuo"
        ).split(' ')

    /**
     * Built lazily on the first matchLeadingSyllables call. Each pair holds a syllable and its key
     * code, e.g. zhuang and 948264.
     */
    private val SYLLABLE_DIGITS: List<Pair<String, String>> by lazy {
        SYLLABLES.map { it to syllableToDigits(it) }
    }

    /** 字母音节转数字键序列，如 ni → 64；非字母字符被忽略。 */
    fun syllableToDigits(syllable: String): String = buildString {
        // Lowercasing first lets capitals map too. A character outside a-z, such as an apostrophe,
        // has index -1 and adds nothing, so lve gives 583 and an empty or all-symbol input gives
        // an empty string.
        for (ch in syllable.lowercase()) {
            val i = KEY_LETTERS.indexOf(ch)
            if (i >= 0) append(KEY_DIGITS[i])
        }
    }

    /** 九键上代表字母的数字键 2-9。 */
    fun isT9Digit(ch: Char): Boolean = ch in '2'..'9'

    /**
     * rime 部分选词后 preedit 形如「你64 426」：开头已确认的汉字段与其后的未确认输入段。
     */
    fun splitRimePreedit(preedit: String): Pair<String, String> {
        // The first ASCII character (code below 0x80) starts the pending part, and everything
        // after it stays pending, even more Chinese. With no ASCII, the whole preedit counts as
        // confirmed and the tail is empty; an empty preedit gives two empty strings.
        val pendingStart = preedit.indexOfFirst { it.code < 0x80 }
        if (pendingStart < 0) return preedit to ""
        return preedit.substring(0, pendingStart) to preedit.substring(pendingStart)
    }

    /**
     * 显示用 preedit：未确认的数字段按首选候选注释里的拼音写出（「64 426」+「ni hao」→ ni'hao），
     * 注释缺失或不对应的段保留原样；已上屏前缀与 rime 已确认段放在最前。
     */
    fun formatT9Preedit(preedit: String, comment: String, committedPrefix: String): String {
        val (rimeCommitted, pending) = splitRimePreedit(preedit)
        val canon = comment.trim().split(' ').filter { it.isNotBlank() }
        var canonIndex = 0
        // Segments are split on spaces and apostrophes. canonIndex advances once per digit segment
        // and once per segment already holding a-z letters, which keeps the comment's syllables
        // aligned with the segments. Trace: 你64 42 with comment ni hao spells 64 as ni and 42, a
        // prefix of hao's 426, as ha, giving 你ni'ha.
        val segments = pending.split(' ', '\'').filter { it.isNotEmpty() }.map { segment ->
            if (segment.all { isT9Digit(it) }) {
                val spelled = canon.getOrNull(canonIndex)
                canonIndex++
                val spelledDigits = spelled?.let { syllableToDigits(it) }.orEmpty()
                when {
                    spelled == null -> segment
                    spelledDigits == segment -> spelled
                    // A segment shorter than its syllable shows only as many letters as it has
                    // digits. A segment whose digits disagree with the syllable stays as digits,
                    // and so does any digit segment past the end of the comment.
                    spelledDigits.startsWith(segment) -> spelled.take(segment.length)
                    else -> segment
                }
            } else {
                // A segment that is not all 2-9, such as one holding 0 or 1, is kept unchanged. It
                // uses up a comment syllable only if it contains a lowercase letter.
                if (segment.any { it in 'a'..'z' }) canonIndex++
                segment
            }
        }
        return committedPrefix + rimeCommitted + segments.joinToString("'")
    }

    /**
     * 音节栏：数字串开头可拼出的音节，长者在前；[canon]（首选候选对应的拼音）若匹配则排第一，
     * 末尾补首个数字键上的单个字母。
     */
    fun matchLeadingSyllables(digits: String, canon: String?): List<String> {
        // An empty digit string would leave digits[0] at the end with no character to read, so it
        // returns early.
        if (digits.isEmpty()) return emptyList()
        val result = LinkedHashSet<String>()
        // Only the leading syllable of a multi-syllable spelling ("ni hao") counts.
        val leading = canon?.trim()?.split(' ', '\'')?.firstOrNull().orEmpty()
        val canonDigits = syllableToDigits(leading)
        // Trace for 64426 with canon ni hao: ni (code 64) is added first. The scan below then
        // offers mi and ni in alphabetical order, and the LinkedHashSet drops the duplicate ni.
        // Finally the letters on key 6 add m, n and o, so the bar reads ni, mi, m, n, o.
        if (canonDigits.isNotEmpty() && digits.startsWith(canonDigits)) {
            result.add(leading)
        }
        SYLLABLE_DIGITS
            .filter { (syllable, code) -> syllable.length > 1 && digits.startsWith(code) }
            .sortedWith(compareByDescending<Pair<String, String>> { it.first.length }.thenBy { it.first })
            .forEach { result.add(it.first) }
        // A first digit of 0 or 1, or any other non-T9 character, matches no letter, so nothing is
        // appended.
        KEY_LETTERS.filterIndexed { i, _ -> KEY_DIGITS[i] == digits[0] }.forEach { result.add(it.toString()) }
        return result.toList()
    }
}
