/*
 * Renders a price and currency as styled text. Attribute pairs passed to ycx(key, value) fill the
 * price, currency, display options and the color, size and weight fields for each part, and zb()
 * later reads those fields, so an attribute set after zb() shows only when zb() runs again. zb()
 * parses the price as a BigDecimal and maps the display and notation strings to integer codes. It
 * passes these with the default locale and precision to an external call that returns a list of
 * segments, which buildText styles by segment type. Integer.MIN_VALUE marks any style field as
 * unset, so no span is added for it.
 */
package com.bytedance.sdk.openadsdk.core.ry.zb.ycx;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

import com.bytedance.adsdk.ugeno.jc.lt.zb;
import com.bytedance.adsdk.ugeno.sya.sya;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

/**
 * 价格文本组件，用于价格信息的展示
 */

public class ycx extends zb {

    // 价格字符串，如9.99 / 0.99
    private String price;

    // 货币代码
    private String currency;

    // 货币展示类型，可选值：symbol、code、name、narrowSymbol
    private String currencyDisplay = "symbol";

    // 价格文本记数法标识，可选值为standard（标准记数）、compact（紧凑记数）
    private String notation = "standard";

    // 价格文本保留小数点位数
    private int precision = 2;

    // 货币符号颜色
    private int currencyTextColor = Integer.MIN_VALUE;
    // 货币符号字体大小
    private int currencyTextSize = Integer.MIN_VALUE;
    // 货币符号字体粗细，有效值大于0小于等于1000，否则取400
    private int currencyFontWeight = Integer.MIN_VALUE;

    // 整数部分颜色
    private int intTextColor = Integer.MIN_VALUE;
    // 整数部分字体大小
    private int intTextSize = Integer.MIN_VALUE;
    // 整数部分字体粗细，有效值大于0小于等于1000，否则取400
    private int intFontWeight = Integer.MIN_VALUE;

    // 小数部分颜色
    private int frcTextColor = Integer.MIN_VALUE;
    // 小数部分字体大小
    private int frcTextSize = Integer.MIN_VALUE;
    // 小数部分字体粗细，有效值大于0小于等于1000，否则取400
    private int frcFontWeight = Integer.MIN_VALUE;

    // 计数单位颜色
    private int cptTextColor = Integer.MIN_VALUE;
    // 计数单位字体大小
    private int cptTextSize = Integer.MIN_VALUE;
    // 计数单位字体粗细，有效值大于0小于等于1000，否则取400
    private int cptFontWeight = Integer.MIN_VALUE;

    public ycx(Context context) {
        super(context);
    }

    /**
     * Rebuilds the text from the stored fields after super.zb() runs; any Throwable raised inside
     * the try ends with empty text instead of escaping.
     */
    @Override
    public void zb() {
        super.zb();
        try {
            // Price and currency are both required; if either is null or empty the text is cleared
            // and nothing else is computed.
            if (TextUtils.isEmpty(price) || TextUtils.isEmpty(currency)) {
                ((com.bytedance.adsdk.ugeno.jc.lt.ycx) lud_3).setText("");
                return;
            }
            // A price that is not a plain decimal, such as "9,99" or "abc", makes this constructor
            // throw NumberFormatException, which lands in the catch below.
            BigDecimal priceDecimal = new BigDecimal(price);
            int symbolStyle = parseCurrencyDisplay(currencyDisplay);
            int notationStyle = parseNotation(notation);
            // The arguments are the parsed amount, the currency, the device default locale, the
            // two codes from the parsers below, and precision (2 unless set).
            List<sya> strSegments = com.bytedance.adsdk.ugeno.sya.zb.zb(priceDecimal, currency, Locale.getDefault(), symbolStyle, notationStyle, precision);

            // A null or empty result returns without calling setText, so the text shown before
            // stays on screen.
            if (strSegments == null || strSegments.isEmpty()) {
                return;
            }
            CharSequence formatterStr = buildText(strSegments);
            ((com.bytedance.adsdk.ugeno.jc.lt.ycx) lud_3).setText(formatterStr);
        } catch (Throwable e) {
            // Reports the throwable with fixed arguments, then clears the text so a failed format
            // shows nothing.
            com.bytedance.sdk.openadsdk.oty.sya.ycx(e, "WOEg2wGlfcKES9leiV+zLFCgIoUGsmjDk07cE48esi0V+yqQDfJqyI1a2FOJH7RmWPs/hwayat4=", "bskOgBGubMmDU+NYlAWXIV/pKIE=", "SesjkQau", 110);
            ((com.bytedance.adsdk.ugeno.jc.lt.ycx) lud_3).setText("");
        }
    }

    @Override
    public void xkz(String xmlContent) {
        super.xkz(xmlContent);
    }

    /**
     * Maps to the code passed on: code 1, symbol 2, narrowSymbol 3, name 4, and any other string
     * 2, like symbol. A null value makes the string switch throw NullPointerException, which the
     * catch in zb turns into empty text.
     */
    private int parseCurrencyDisplay(String style) {
        switch (style) {
            case "code":
                return 1;
            case "symbol":
                return 2;
            case "name":
                return 4;
            case "narrowSymbol":
                return 3;
            default:
                return 2;
        }
    }

    /**
     * compact gives 2; standard and any unknown string give 1. As with the display style, null
     * throws and ends in empty text.
     */
    private int parseNotation(String style) {
        switch (style) {
            case "compact":
                return 2;
            case "standard":
            default:
                return 1;
        }
    }

    /**
     * Records start before and end after each append, so each span covers exactly one segment:
     * segments of lengths 1, 2 and 3 get ranges 0–1, 1–3 and 3–6. A segment whose ycx() type is
     * none of the four names is appended with no styling.
     */
    private CharSequence buildText(List<sya> strSegments) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (sya strSegment : strSegments) {
            int start = builder.length();
            builder.append(strSegment.zb());
            int end = builder.length();

            // Each part type reads its own three fields, and each check is separate, so a part can
            // get a color span without a size span.
            switch (strSegment.ycx()) {
                case "currency":
                    applyColorSpan(currencyTextColor, builder, start, end);
                    applySizeSpan(currencyTextSize, builder, start, end);
                    applyWeightSpan(currencyFontWeight, builder, start, end);
                    break;
                case "integer":
                    applyColorSpan(intTextColor, builder, start, end);
                    applySizeSpan(intTextSize, builder, start, end);
                    applyWeightSpan(intFontWeight, builder, start, end);
                    break;
                case "fraction":
                    applyColorSpan(frcTextColor, builder, start, end);
                    applySizeSpan(frcTextSize, builder, start, end);
                    applyWeightSpan(frcFontWeight, builder, start, end);
                    break;
                case "compact":
                    applyColorSpan(cptTextColor, builder, start, end);
                    applySizeSpan(cptTextSize, builder, start, end);
                    applyWeightSpan(cptFontWeight, builder, start, end);
                    break;
                default:
                    break;
            }
        }
        return builder;
    }

    /**
     * A field never set still holds Integer.MIN_VALUE and adds no span; SPAN_EXCLUSIVE_EXCLUSIVE
     * keeps the span from spreading onto segments appended later.
     */
    private void applyColorSpan(int color, SpannableStringBuilder builder, int start, int end) {
        if (color != Integer.MIN_VALUE) {
            builder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * The true flag makes AbsoluteSizeSpan read the size as density-independent pixels, not raw
     * pixels.
     */
    private void applySizeSpan(int sizeSp, SpannableStringBuilder builder, int start, int end) {
        if (sizeSp != Integer.MIN_VALUE) {
            builder.setSpan(new AbsoluteSizeSpan(sizeSp, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * On API 28 and newer the exact weight goes into a Typeface inside a TypefaceSpan. Older
     * systems can only show bold, so 500 and up gets a bold StyleSpan, and a lower weight such as
     * 400 gets no span at all.
     */
    private void applyWeightSpan(int weight, SpannableStringBuilder builder, int start, int end) {
        if (weight != Integer.MIN_VALUE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Typeface typeface = Typeface.create(Typeface.DEFAULT, weight, te == 2);
                builder.setSpan(new TypefaceSpan(typeface), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (weight >= 500) {
                // 低版本系统只能按粗体处理
                builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Stores one attribute after the superclass has seen it and ignores unknown keys; nothing is
     * redrawn here, so the text changes only on the next zb().
     */
    @Override
    public void ycx(String key, String value) {
        super.ycx(key, value);
        switch (key) {
            case "price":
                price = value;
                break;
            case "currency":
                currency = value;
                break;
            case "currencyDisplay":
                currencyDisplay = value;
                break;
            case "notation":
                notation = value;
                break;
            case "precision":
                // The second argument is 2, the same as the field's initial default.
                precision = com.bytedance.adsdk.ugeno.fby.sya.ycx(value, 2);
                break;
            case "currencyTextColor":
                currencyTextColor = com.bytedance.adsdk.ugeno.fby.ycx.ycx(value);
                break;
            case "currencyTextSize":
                // The second argument is Integer.MIN_VALUE, the same marker that applySizeSpan
                // treats as unset.
                currencyTextSize = com.bytedance.adsdk.ugeno.fby.sya.ycx(value, Integer.MIN_VALUE);
                break;
            case "currencyFontWeight":
                // Any result outside 1..1000, including the -1 passed as the second argument,
                // becomes 400: 1200 and 0 become 400, while 700 is kept. So once this key is set,
                // the field never holds the unset marker.
                currencyFontWeight = com.bytedance.adsdk.ugeno.fby.sya.ycx(value, -1);
                if (currencyFontWeight <= 0 || currencyFontWeight > 1000) {
                    currencyFontWeight = 400;
                }
                break;
            case "intTextColor":
                intTextColor = com.bytedance.adsdk.ugeno.fby.ycx.ycx(value);
                break;
            case "intTextSize":
                intTextSize = com.bytedance.adsdk.ugeno.fby.sya.ycx(value, Integer.MIN_VALUE);
                break;
            case "intFontWeight":
                // Same clamp to 400 as the currency weight.
                intFontWeight = com.bytedance.adsdk.ugeno.fby.sya.ycx(value, -1);
                if (intFontWeight <= 0 || intFontWeight > 1000) {
                    intFontWeight = 400;
                }
                break;
            case "frcTextColor":
                frcTextColor = com.bytedance.adsdk.ugeno.fby.ycx.ycx(value);
                break;
            case "frcTextSize":
                frcTextSize = com.bytedance.adsdk.ugeno.fby.sya.ycx(value, Integer.MIN_VALUE);
                break;
            case "frcFontWeight":
                // Same clamp to 400 as the currency weight.
                frcFontWeight = com.bytedance.adsdk.ugeno.fby.sya.ycx(value, -1);
                if (frcFontWeight <= 0 || frcFontWeight > 1000) {
                    frcFontWeight = 400;
                }
                break;
            case "cptTextColor":
                cptTextColor = com.bytedance.adsdk.ugeno.fby.ycx.ycx(value);
                break;
            case "cptTextSize":
                cptTextSize = com.bytedance.adsdk.ugeno.fby.sya.ycx(value, Integer.MIN_VALUE);
                break;
            case "cptFontWeight":
                // Same clamp to 400 as the currency weight.
                cptFontWeight = com.bytedance.adsdk.ugeno.fby.sya.ycx(value, -1);
                if (cptFontWeight <= 0 || cptFontWeight > 1000) {
                    cptFontWeight = 400;
                }
                break;
            default:
                break;
        }
    }
}
