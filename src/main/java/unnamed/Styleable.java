package unnamed;

import com.abjlvcha.main.R;

/**
 * 自定义控件的属性表（即 R.styleable）。
 */
public final class Styleable {
    /** LoopTitleBar：下标 0 为标题（字符串资源） */
    public static final int[] LoopTitleBar = R.styleable.LoopTitleBar;

    private Styleable() {
    }
}
