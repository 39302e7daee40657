/*
 * Suggests English word completions for the ASCII-letter run that ends right before the cursor.
 * suggestForBeforeCursor pulls that run out with extractTrailingEnglishPrefix, then hands it to
 * suggestWords. suggestWords queries either the caller's trie or two built-in tries, merging their
 * results in a LinkedHashSet. It then sorts the merged words, matches their case to what was
 * typed, and can put an EnglishSmartTyper replacement in the first slot. The built-in tries sit in
 * the companion object, are built lazily and are shared by every instance.
 */
package com.elsalin.ime.ime.predict

import com.elsalin.core.ime.enhancer.EnglishWordTrie
import com.elsalin.ime.ime.EnglishSmartTyper

/**
 * 英文单词建议器。
 *
 * 无自定义词库时使用两层内置词库：
 *  - [shortHighFrequencyTrie]：覆盖 2~4 字符常用核心词（the / and / you / cmd 等），优先查询；
 *  - [coreDefaultTrie]：短词库结果不足时再补充。
 *
 * 结果通过 [java.util.LinkedHashSet] 合并去重，随后按词长排序，短词排在前列。
 */
class EnglishWordSuggester(
    private val customTrie: EnglishWordTrie? = null,
) {

    /**
     * 从"光标前文本"中提取英文后缀作为前缀，并返回候选列表。
     * 要求前缀紧跟词边界或位于文本开头；否则返回 null。
     */
    fun suggestForBeforeCursor(
        textBeforeCursor: String,
        limit: Int = 6,
    ): EnglishSuggestionResult? {
        // A non-positive limit returns null before any scanning, the same result as "nothing to
        // suggest".
        if (limit <= 0) return null
        // The extracted prefix is exactly the letter run touching the cursor, so prefix.length is
        // the number of characters counted back from the cursor.
        val prefix = extractTrailingEnglishPrefix(textBeforeCursor) ?: return null
        val suggestions = suggestWords(prefix, limit)
        // An empty list becomes null, so callers only ever receive a result that has at least one
        // suggestion.
        if (suggestions.isEmpty()) return null
        return EnglishSuggestionResult(
            prefix,
            prefix.length,
            suggestions,
        )
    }

    /**
     * 基于前缀返回最多 [limit] 个建议。
     * 前缀长度需在 [MIN_PREFIX_LEN, MAX_PREFIX_LEN] 之间。
     *
     * 合并策略：有 customTrie 时只查询自定义词库；否则先查短词库，不足再查内置词库。
     * 按词长升序 + 字母序稳定排列，短词不被长词淹没。
     */
    fun suggestWords(prefix: String, limit: Int = 6): List<String> {
        if (limit <= 0) return emptyList()
        val normalized = prefix.trim()
        // The length check accepts 2 to 24 characters: "a" (1) and any 25-letter prefix both yield
        // an empty list.
        if (normalized.length !in MIN_PREFIX_LEN until (MAX_PREFIX_LEN + 1)) return emptyList()
        // Only ASCII letters pass, so "don't" or "héllo" give no suggestions.
        if (!normalized.all(::isAsciiLetter)) return emptyList()

        // The tries are queried in lowercase, while `normalized` keeps the typed case for the
        // replacement lookup and for adaptCase.
        val normalizedPrefix = normalized.lowercase()
        // A replacement identical to the typed text is dropped, so it never takes the first slot
        // just to repeat the input.
        val replacement = EnglishSmartTyper.resolveReplacement(normalized)?.takeIf { it != normalized }

        // Twice the limit is requested from the tries (limit 6 asks for 12), which gives the sort
        // a wider pool than the final slots.
        val candidateBudget = limit * 2
        val mergedRaw = LinkedHashSet<String>(candidateBudget)

        // When a custom trie is present it fully replaces both built-in tries, and the fallback
        // below is skipped.
        if (customTrie != null) {
            // 有自定义词库时只查询它，每 prefix 最多返回 candidateBudget 条
            mergedRaw += customTrie.suggestWords(normalizedPrefix, candidateBudget)
        } else {
            // 无自定义词库时先查短词库
            shortHighFrequencyTrie.let { trie ->
                mergedRaw += trie.suggestWords(normalizedPrefix, candidateBudget)
            }

            // 短词库结果不足时，回落到内置词库（借助 LinkedHashSet 去重）
            if (mergedRaw.size < candidateBudget) {
                // The core trie is consulted only when the short trie returned fewer than
                // candidateBudget words. Because both results are added, mergedRaw can end up
                // larger than the budget; only the take() below caps the output.
                coreDefaultTrie.let { trie ->
                    mergedRaw += trie.suggestWords(normalizedPrefix, candidateBudget)
                }
            }
        }

        // 词库里没有，且无 smart-typer 替换 → 直接返回空
        if (mergedRaw.isEmpty() && replacement == null) return emptyList()

        // The replacement is added first, so when present it always occupies index 0.
        val output = ArrayList<String>(limit)
        if (replacement != null) output += replacement

        // false sorts before true, so a word equal to the prefix goes last. For prefix "he" with
        // candidates he, help, her, hey, the order is her, hey, help, he. The filter runs after
        // case adaptation, so it removes candidates whose adapted form equals the replacement.
        // take() then fills only the slots left: limit 6 with a replacement yields at most 5 more.
        mergedRaw.asSequence()
            .sortedWith(
                compareBy<String>(
                    { it == normalizedPrefix },  // 与前缀完全相同的词排最后
                    { it.length },               // 再按词长升序：短词优先
                    { it },                      // 同长度按字母序稳定排列
                )
            )
            .map { adaptCase(it, normalized) }
            .filter { it != replacement }
            .take((limit - output.size).coerceAtLeast(0))
            .forEach { output += it }

        // The list is never empty at this point: either the replacement was added, or mergedRaw
        // was non-empty and limit is at least 1.
        return output
    }

    companion object {
        /**
         * These bounds are enforced both in extractTrailingEnglishPrefix and in suggestWords.
         */
        const val MIN_PREFIX_LEN = 2
        const val MAX_PREFIX_LEN = 24

        /**
         * The core trie is built on first access and shared by all instances. It is never touched
         * when a custom trie is supplied.
         */
        private val coreDefaultTrie: EnglishWordTrie by lazy { EnglishWordTrie.defaultBuiltIn() }

        /**
         * 短词高频集（2~4 字符），内置。
         * 包含：介词/冠词/代词/动词/名词/缩写/程序员高频词等。
         */
        private val shortHighFrequencyTrie: EnglishWordTrie by lazy {
            // Each line is split on commas, spaces and tabs. The filter keeps only lowercase a–z
            // tokens of at least two characters, which drops the empty tokens left by the leading
            // and trailing newlines and by the trailing commas. distinct() removes any repeated
            // entries.
            val words = SHORT_AND_COMMON_WORDS
                .lineSequence()
                .flatMap { it.splitToSequence(',', ' ', '\t') }
                .map { it.trim().lowercase() }
                .filter { w -> w.length >= 2 && w.all { ch -> ch in 'a'..'z' } }
                .distinct()
                .toList()
            EnglishWordTrie(words)
        }

        /**
         * 从末尾扫描英文前缀：前邻字符需为空白或"可视边界"标点，避免从 `foo_bar` 这种中间截断。
         */
        fun extractTrailingEnglishPrefix(textBeforeCursor: String): String? {
            // Empty text has no prefix.
            if (textBeforeCursor.isEmpty()) return null
            val end = textBeforeCursor.length
            // The cursor must sit directly after a letter, so "hi " returns null and suggestions
            // stop once a space is typed.
            if (!isAsciiLetter(textBeforeCursor[end - 1])) return null

            var start = end - 1
            // The scan walks back over ASCII letters only, stopping at index 0 or at the first
            // non-letter.
            while (start > 0 && isAsciiLetter(textBeforeCursor[start - 1])) start--

            val prefix = textBeforeCursor.substring(start, end)
            // An over-long run returns null rather than being truncated, so a 30-letter word gets
            // no suggestions.
            if (prefix.length !in MIN_PREFIX_LEN until (MAX_PREFIX_LEN + 1)) return null

            // A run that starts at index 0 needs no boundary check and is accepted.
            if (start > 0) {
                val before = textBeforeCursor[start - 1]
                // "foo_bar" returns null because '_' precedes "bar". "abc1de" also returns null
                // because a digit is neither whitespace nor boundary punctuation. "认真?hello"
                // returns "hello".
                if (!before.isWhitespace() && !isBoundaryPunctuation(before)) return null
            }
            return prefix
        }

        /**
         * 根据用户输入的前缀调整建议词的大小写：
         *  - 用户全大写 -> 候选全大写
         *  - 用户首字母大写（后续小写） -> 候选首字母大写
         *  - 其余情况 -> 候选全小写
         */
        fun adaptCase(word: String, prefix: String): String {
            // An empty prefix or word is returned unchanged.
            if (prefix.isEmpty() || word.isEmpty()) return word
            // An all-caps prefix uppercases the whole word: "HE" with "help" gives "HELP".
            if (prefix.all { it in 'A'..'Z' }) return word.uppercase()
            // A title-case prefix uppercases only the first character and leaves the rest as
            // stored: "He" gives "Help".
            if (prefix[0] in 'A'..'Z' && prefix.drop(1).all { it in 'a'..'z' }) {
                return word[0].uppercaseChar() + word.substring(1)
            }
            // Any other mix, such as "hE" or all lowercase, gives the lowercase word.
            return word.lowercase()
        }

        /**
         * Letters outside ASCII, such as 'é', fail this test. Their Unicode category is a letter,
         * not punctuation, so they are not boundaries either.
         */
        private fun isAsciiLetter(c: Char): Boolean =
            c in 'a'..'z' || c in 'A'..'Z'

        /**
         * 词前可接受的边界字符：除下划线外的任意 Unicode 标点，以及少量 ASCII 符号。
         *
         * 用 unicode category 表达"任意 Unicode 标点符号都视为边界"，覆盖：
         *  - ASCII 标点：( ) [ ] { } " , ; : / \ . - 等
         *  - 中英通用：！。？：；" " ’ ‘（全角空格走 isWhitespace）
         *  - CJK 标点：、。，「」『』《》【】！？……
         *
         * 这样 `认真?hello` 里的 `?` 也能识别。
         */
        private fun isBoundaryPunctuation(c: Char): Boolean {
            // '_' belongs to CONNECTOR_PUNCTUATION, so it must be excluded before the category
            // switch, or identifiers like foo_bar would be split.
            if (c == '_') return false
            // 标点含 ASCII 以及 Unicode 全书范围（中英日韩各种标点）
            return when (Character.getType(c).toByte()) {
                // Character.getType returns an Int while the category constants are Bytes, so the
                // value is converted before matching.
                Character.CONNECTOR_PUNCTUATION,
                Character.DASH_PUNCTUATION,
                Character.START_PUNCTUATION,         // (, [, {, 「, 『 等
                Character.END_PUNCTUATION,
                Character.INITIAL_QUOTE_PUNCTUATION, // “, ‘ 等
                Character.FINAL_QUOTE_PUNCTUATION,   // ”, ’ 等
                Character.OTHER_PUNCTUATION,         // . , ， 、 ？ 。 ！
                -> true
                // 少量 ASCII 运算/修饰符号也视为边界
                else -> c in "+=<>|~^`\$"
            }
        }

        /** 2~4 字符核心词，内置短词高频集 */
        private const val SHORT_AND_COMMON_WORDS = """
am,an,as,at,be,by,do,go,he,hi,if,in,is,it,me,my,no,of,ok,on,or,so,to,up,us,we,
add,age,ago,air,all,and,any,api,app,are,arm,art,ask,bad,bag,bar,bat,bay,bed,bee,big,bit,box,boy,bug,bus,but,buy,bye,
can,cap,car,cat,cmd,cpu,cry,cup,cut,dad,day,dev,did,die,dig,doc,dog,dot,dry,due,dug,ear,eat,egg,end,env,era,err,eve,eye,
fan,far,fat,fax,fee,few,fig,fit,fix,fly,fog,for,fox,fun,fur,gap,gas,gay,get,git,god,got,gpu,gun,guy,gym,
had,ham,has,hat,her,hey,hid,him,his,hit,hot,how,hub,hue,hug,ice,icy,ide,ill,ink,ion,ios,its,jam,jar,jaw,jet,job,jog,joy,key,kid,kin,kit,
lab,lad,lag,lap,law,lay,led,leg,let,lid,lie,lip,lit,log,lot,low,mad,man,map,mat,max,may,men,met,mid,min,mix,mob,mod,mom,mop,mud,mug,
nap,net,new,nil,nod,nor,not,now,nut,oak,odd,off,oil,old,one,opt,our,out,owe,owl,own,
pad,pal,pan,par,pat,pay,pen,per,pet,pie,pig,pin,pit,pod,pop,pot,pro,pub,pun,put,
ram,ran,rap,rat,raw,ray,red,rep,rid,rig,rim,rip,rob,rod,row,rub,rug,run,
sad,sat,saw,say,sea,see,set,she,shy,sin,sip,sir,sit,six,ski,sky,sly,sob,sod,son,sow,soy,spa,spy,sql,src,sub,sue,sum,sun,sup,
tab,tag,tan,tap,tar,tax,tea,ten,the,tie,tin,tip,toe,ton,too,top,tow,toy,try,tub,tug,two,
url,usb,use,van,vat,vet,via,vow,war,was,wax,way,web,wed,wet,who,why,wig,win,wit,woe,wok,won,woo,wow,yak,yam,yes,yet,you,zip,zoo,
able,acid,aged,also,area,army,atom,aunt,auto,away,baby,back,ball,band,bank,base,bath,beam,bean,bear,beat,been,beer,bell,belt,bend,best,beta,bike,bill,bind,bird,bite,blog,blow,blue,blur,boat,body,bold,bolt,bomb,bond,bone,book,boom,boot,bore,born,boss,both,bowl,bulk,bull,burn,bury,bush,busy,byte,
cafe,cage,cake,calf,call,calm,came,camp,card,care,case,cash,cast,cave,cell,chat,chef,chin,chip,cite,city,clad,clam,clap,clay,clip,club,clue,coal,coat,code,coil,coin,cold,cole,comb,come,cone,cook,cool,cope,copy,cord,core,cork,corn,cost,cozy,crew,crop,crow,cube,cure,curl,cute,
damp,dare,dark,dash,data,date,dawn,days,dead,deaf,deal,dean,dear,debt,deck,deed,deep,deer,demo,deny,desk,dial,dice,diet,dime,dine,dirt,disc,dish,disk,dive,dock,does,doll,dome,done,doom,door,dose,down,drag,draw,drew,drop,drug,drum,dual,duck,duke,dull,dumb,dump,dune,dusk,dust,duty,
each,earn,ease,east,easy,edge,edit,else,emit,ends,envy,epic,even,ever,evil,exam,exec,exit,expo,face,fact,fade,fail,fair,fake,fall,fame,fare,farm,fast,fate,fear,feat,feed,feel,feet,fell,felt,file,fill,film,find,fine,fire,firm,fish,fist,five,flag,flat,fled,flee,flew,flex,flip,flow,foam,fold,folk,fond,font,food,fool,foot,ford,fore,fork,form,fort,foul,four,free,frog,from,fuel,full,fume,fund,fuse,
gain,gale,game,gang,gate,gave,gaze,gear,gene,gift,girl,give,glad,glow,glue,goal,goat,goes,gold,golf,gone,good,gown,grab,grad,gram,gray,grew,grid,grim,grin,grip,grow,gulf,guru,
hack,hail,hair,half,hall,halt,hand,hang,hard,hare,harm,harp,hash,hate,haul,have,hawk,haze,head,heal,heap,hear,heat,heed,heel,held,hell,helm,help,herb,herd,here,hero,hide,high,hike,hill,hint,hire,hold,hole,holy,home,hone,hood,hook,hope,horn,hose,host,hour,huge,hull,hung,hunt,hurt,hush,
icon,idea,idle,idol,inch,info,init,into,iron,isle,item,jack,jade,jail,java,jazz,jean,jeep,jerk,jest,join,joke,jolt,json,jump,june,junk,jury,just,
keen,keep,kept,kick,kids,kill,kind,king,kiss,kite,knee,knew,knit,knob,knot,know,
lace,lack,lady,laid,lake,lamb,lame,lamp,land,lane,lard,lark,last,late,lava,lawn,lazy,lead,leaf,leak,lean,leap,left,lend,lens,less,liar,lick,life,lift,like,limb,lime,limp,line,link,lion,list,live,load,loaf,loan,lock,loft,logo,lone,long,look,loop,lord,lore,lose,loss,lost,loud,love,luck,lump,lung,lure,lurk,lush,lust,
made,maid,mail,main,make,male,mall,malt,mama,mane,many,maps,mark,mars,mask,mass,mast,mate,math,maze,meal,mean,meat,meek,meet,meld,melt,memo,mend,menu,mere,mesh,mess,meta,mild,mile,milk,mill,mind,mine,mint,miss,mist,moan,moat,mock,mode,mold,mole,molt,monk,mood,moon,moor,more,moss,most,moth,move,much,muck,mule,muse,mush,must,mute,myth,
nail,name,navy,near,neat,neck,need,nest,news,next,nice,nick,nine,node,none,noon,norm,nose,note,noun,nude,nuke,null,numb,
oath,obey,odds,odor,okay,omen,omit,once,only,onto,open,oral,orca,oven,over,owed,owns,pace,pack,pact,page,paid,pail,pain,pair,pale,palm,pane,pang,pant,papa,park,part,pass,past,path,pave,pawn,peak,pear,peas,peat,peck,peek,peel,peer,pelt,pend,perk,perm,pest,pets,pick,pier,pike,pile,pill,pine,pink,pint,pipe,pity,plan,play,plea,pled,plot,plow,ploy,plug,plum,plus,poem,poet,poke,pole,poll,polo,pond,pony,pool,poor,pope,pork,port,pose,post,pour,pray,prep,prey,prod,prof,prom,prop,prow,pull,pulp,pump,punk,pure,purr,push,putt,
quad,quit,quiz,race,rack,rage,raid,rail,rain,rake,ramp,rang,rank,rant,rare,rash,rate,rave,read,real,ream,reap,rear,redo,reed,reef,reek,reel,rely,rend,rent,rest,rice,rich,ride,rift,rile,rill,rind,ring,riot,ripe,rise,risk,road,roam,roar,robe,rock,rode,role,roll,roof,rook,room,root,rope,rose,rosy,rote,rout,rove,ruby,rude,ruin,rule,rump,rung,runt,ruse,rush,rust,ruth,
sack,safe,saga,sage,said,sail,sake,sale,salt,same,sand,sane,sang,sank,sash,save,scan,scar,seal,seam,sear,seat,sect,seed,seek,seem,seen,seep,self,sell,semi,send,sent,sept,sera,serf,sets,sewn,sexy,shad,sham,shed,shin,ship,shoe,shoo,shop,shot,show,shun,shut,sick,side,sift,sigh,sign,silk,sill,silo,silt,sine,sing,sink,sire,site,size,skew,skid,skim,skin,skip,skit,slab,slag,slam,slap,slat,slay,sled,slew,slid,slim,slip,slit,slob,slog,slop,slot,slow,slug,slum,slur,smog,snap,snag,snip,snob,snow,snub,snug,soak,soap,soar,sock,soda,sofa,soft,soil,sold,sole,solo,some,song,soon,soot,sore,sort,soul,soup,sour,span,spar,spat,spec,sped,spin,spit,spot,spry,spun,spur,stab,stag,star,stay,stem,step,stew,stir,stop,stow,stub,stud,stun,such,suck,suit,sulk,sung,sunk,sure,surf,swan,swap,swat,sway,swim,swum,sync,
tabs,tack,tact,tail,take,tale,talk,tall,tame,tang,tank,tape,taps,tare,tarn,taro,tarp,tart,task,taxi,teak,teal,team,tear,tech,teem,teen,tell,temp,tend,tens,tent,term,test,text,than,that,thaw,thee,them,then,they,thin,this,thou,thud,thug,thus,tick,tide,tidy,tied,tier,tile,till,tilt,time,tine,tint,tiny,tire,toad,toil,told,toll,tomb,tome,tone,tong,took,tool,toot,tops,tore,torn,tort,toss,tote,tour,tout,town,toys,tram,trap,tray,tree,trek,trim,trio,trip,trod,trot,true,tube,tuck,tuft,tuna,tune,turf,turn,tusk,tutu,twig,twin,twit,type,
ugly,undo,unit,unto,upon,urea,urge,used,user,uses,vain,vale,vane,vary,vase,vast,veal,veer,veil,vein,vend,vent,verb,very,vest,veto,vial,vice,view,vile,vine,visa,void,volt,vote,wade,wage,wail,wait,wake,walk,wall,wand,wane,want,ward,ware,warm,warn,warp,wart,wary,wash,wasp,wave,wavy,waxy,weak,weal,wean,wear,weed,week,weep,weld,well,welt,went,wept,were,west,what,when,whim,whip,whir,whom,wick,wide,wife,wild,will,wilt,wily,wimp,wind,wine,wing,wink,wipe,wire,wiry,wise,wish,wisp,with,wits,woke,wolf,womb,wont,wood,woof,wool,word,wore,work,worm,worn,wort,wrap,wren,writ,
yaml,yank,yard,yarn,yawn,yeah,year,yell,yelp,yoga,yoke,yolk,your,yowl,yule,zeal,zero,zest,zinc,zone,zoom
"""
    }
}
