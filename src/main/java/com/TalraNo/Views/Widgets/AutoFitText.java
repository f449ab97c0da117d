package com.TalraNo.Views.Widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Начальный смысл вычисления размеров текста и ширины/высоты двух текствьюх в том, чтобы сделать
 * "тест", что помещается. Эти же "тест" текствьюхи могли бы выполнить роль текствью для
 * переноса текста по словам. Сейчас там нет обработки переноса
 */
public class AutoFitText extends TextView
{
	//-------------------------------------------------------------------------------------------
	// Константы
	//-------------------------------------------------------------------------------------------
	final private int MIN_TEXT_SIZE = 10;
	/**
	 * Search sizes are pixels. They are divided by scaledDensity before setTextSize in SP, so the
	 * text renders at exactly this pixel size.
	 */
	final private int MAX_TEXT_SIZE = 400;

    //-------------------------------------------------------------------------------------------
    // Переменные
    //-------------------------------------------------------------------------------------------
    private TextView mTestView;
	private Paint mTestPaint;

	private boolean mSingleLine; // флаг того, надо ли делать одну строку?
	/**
	 * From the 10..400 range, halving until the gap is within 0.5 takes about 10 steps.
	 */
	final private float mThreshold = 0.5f; // финальная точность определения нужного размера шрифта
    /**
     * Pixels per SP, used to turn the pixel sizes of the search into SP values for setTextSize.
     */
    final private float mScaledDensityFactor;

    //-------------------------------------------------------------------------------------------
    // Конструкторы
    //-------------------------------------------------------------------------------------------
    public AutoFitText(Context context, AttributeSet attrs) {

        super(context, attrs);

        // Получаем масштабный коэффициент, чтобы правильно интерпретировать размеры, задаваемые в SP (реально шрифт будет в SP)
        mScaledDensityFactor = context.getResources().getDisplayMetrics().scaledDensity;

		// Создаем тестовую текствью. Она будет использоваться для проверки того, помещается ли текст в строку или размер поля
		mTestView = new TextView(context);
		// Перенесем сюда все данные из текствью. Там же храним всякие исходные настройки, типа, размера шрифта
		mTestPaint = new Paint();
		// The paint copies this view's paint once at construction. Later changes to this view's
		// paint are not carried over.
		mTestPaint.set(this.getPaint());

        // По событию выставления размеров изменяем размеры фонта
        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    public void onGlobalLayout() {
                        // Runs once after the first layout. Passing 0x0 as the old size forces a
                        // fit for any nonzero size, even if onSizeChanged has already seen that
                        // size.
                        onSizeChanged(getWidth(), getHeight(), 0, 0);

                        // На старых API метода removeOnGlobalLayoutListener нет
                        try {
                            getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } catch (NoSuchMethodError e) {
                            getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
    }

	public AutoFitText (Context context) {
		this (context, null);
	}

	//-------------------------------------------------------------------------------------------
	// Основные методы
    //-------------------------------------------------------------------------------------------
	/** Изменяет размеры шрифта в соответствии с аргументом текст, ограничивая его по горизонтали размером targetFieldWidth и по вертикали размером targetFieldHeight */
	private void refitText(String text, int targetFieldWidth,
			int targetFieldHeight) {
		// Минимальный размер текста
		float minTextSize = MIN_TEXT_SIZE;
		// Максимальный размер текста
		float maxTextSize = MAX_TEXT_SIZE;

		// Width and height are this view's full size, while the test view gets them minus padding.
		// The search leaves its result in minTextSize, which is applied at the end.
		setMaxWidth(targetFieldWidth);

        // Само вью в OnDraw обеспечивает смещение от границы. Но наш тестовый вью и паинт никаких смещений не имеют,
        // поэтому паддинги вычитаем заранее

		// Создаем лейаутпарамсы, задающие размеры тестового вью
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                targetFieldWidth - this.getPaddingLeft() - this.getPaddingRight(), targetFieldHeight - this.getPaddingTop() - this.getPaddingBottom());
		mTestView.setLayoutParams(params);

		// максимальная ширина тестового вью
		mTestView.setMaxWidth(targetFieldWidth - this.getPaddingLeft() - this.getPaddingRight());

        // Если строка однострочная
		if (mSingleLine) {

			// Двоичным поиском находим максимально возможный размер текста, когда целиком помещается ДЛИНА строки
			while (maxTextSize - minTextSize > mThreshold) {
				// When the text reaches the padded field width, the upper bound drops. minTextSize
				// always stays at the largest size known to fit.
				float size = (maxTextSize + minTextSize) / 2;
				// setTextSize дает текствью подсказку о том, в каком масштабе интерпретировать размер
				mTestView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size / mScaledDensityFactor);
				mTestView.setText(text);
				// measure(0, 0) passes UNSPECIFIED for both sides, so the only width limit is the
				// test view's max width set above.
				mTestView.measure(0, 0);

				if (mTestView.getMeasuredWidth() >= targetFieldWidth - this.getPaddingLeft() - this.getPaddingRight()) {
					maxTextSize = size;
				} else {
					minTextSize = size;
				}
			}

			// Если строка все же не влезает в желаемую высоту, то уменьшем размер шрифта
			mTestView.measure(0, 0);
			// This shrinks only when the line is too tall. The second search runs from 10, the
			// same value as MIN_TEXT_SIZE, up to the size found for width.
			if (mTestView.getMeasuredHeight() > targetFieldHeight
                    - this.getPaddingTop() - this.getPaddingBottom()) {
				maxTextSize = minTextSize;
				minTextSize = 10;
				while (maxTextSize - minTextSize > mThreshold) {
					float size = (maxTextSize + minTextSize) / 2;
					mTestView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size / mScaledDensityFactor);
					mTestView.setText(text);
					mTestView.measure(0, 0);
					if (mTestView.getMeasuredHeight() >= targetFieldHeight
                            - this.getPaddingTop() - this.getPaddingBottom()) {
						maxTextSize = size;
					} else {
						minTextSize = size;
					}
				}
			}
		} else {
			// Если тест у нас многострочный, то мы по-другому вычисляем размеры

			// Двоичным поиском мы находим высоту вместе с максимально влезающей шириной
			while (maxTextSize - minTextSize > mThreshold) {
				float size = (maxTextSize + minTextSize) / 2;
				// setTextSize дает текствью подсказку о том, в каком масштабе интерпретировать размер
				mTestView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size / mScaledDensityFactor);
				mTestView.setText(text);
				mTestView.measure(0, 0);

				// высоты тестового вью не хватает для отрисовки текста, уменьшаем размер текста
				int tempHeight = mTestView.getMeasuredHeight();

				// Only height is searched here. Width is capped by the test view's max width, so
				// longer text wraps into more lines instead.
				if (tempHeight >= targetFieldHeight - this.getPaddingTop() - this.getPaddingBottom()) {
					maxTextSize = size;
				} else {
					minTextSize = size;
				}
			}

			// Высоты достаточно, теперь проверяем слова, которые не помещаются по ширине
			mTestPaint.setTextSize(minTextSize);
			List<String> wordsList = new ArrayList<String>();
			String[] words = text.split(" ");
			for(String word : words) {
				Log.i("tag", "Word: " + word);
				wordsList.add(word);
			}

			for (String strTempArray : wordsList) {
				if (mTestPaint.measureText(strTempArray) >= targetFieldWidth - this.getPaddingLeft() - this.getPaddingRight()) {
					// Разбиение не помещающегося слова на части не реализовано
					ArrayList<String> tempWordList = new ArrayList<String>();
				}
			}
		}

		// Сразу устанавливаем размер получившегося шрифта
		setTextSize(TypedValue.COMPLEX_UNIT_SP, minTextSize / mScaledDensityFactor);
	}

	//-------------------------------------------------------------------------------------------
	// Переопределенные методы
    //-------------------------------------------------------------------------------------------
	@Override
	protected void onTextChanged(final CharSequence text, final int start,
			final int before, final int after) {
		super.onTextChanged(text, start, before, after);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		// Refits only on a real size change.
		if (w != oldw || h != oldh) {
			refitText(this.getText().toString(), w, h);
		}

	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		int h = this.getHeight();
		int w = this.getWidth();

		// Width and height are 0 until the first layout, including the setText calls made while
		// TextView is still constructing and mTestView does not yet exist. Until then, fitting
		// waits for onSizeChanged. Empty text is never fitted here.
		if (w > 0 && h > 0 && text != null && !text.equals("")) {
			refitText(text.toString(), w, h);
		}
		super.setText(text, type);
	}

	@Override
	public void setMaxLines(int maxlines) {
		if (maxlines == Integer.MAX_VALUE && !mSingleLine) {
			// Снятие ограничения при выходе из однострочного режима
			super.setMaxLines(maxlines);
		} else if (maxlines != 1) { // Поддерживается только однострочный режим
			throw new UnsupportedOperationException("MaxLines != 1 are not implemented in AutoFitText yet, use TextView instead");
		} else {
			// Going through setSingleLine keeps mSingleLine set, and that flag switches refitText
			// to the width-first search.
			setSingleLine(true);
		}
	}

	@Override
	public void setSingleLine(boolean mode) {
		// refitText reads only this flag, so it must track every single-line change.
		mSingleLine = mode;
		super.setSingleLine(mode);
	}
}
