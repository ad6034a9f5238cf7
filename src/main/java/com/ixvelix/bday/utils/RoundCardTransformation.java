/*
 * A Picasso transformation that scales an avatar to a fixed card size, 240 by 320 unless given,
 * and draws it as a rounded rectangle inside a grey rounded frame. Cards marked paid also get a
 * premium plate near the bottom-right corner. The plate shows a tick when the card is purchased
 * and a lock otherwise. Both constructors create the paints and rectangles and set them up through
 * init, and transform reuses them for every bitmap. The premium bitmaps are static: they are
 * decoded once, from the first Resources that reaches init for a paid card, and then shared by all
 * instances.
 */
package com.ixvelix.bday.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.R;
import com.squareup.picasso.Transformation;

public class RoundCardTransformation implements Transformation {

	/**
	 * Default output size, used by the constructor that takes no width or height.
	 */
	private static final int	BITMAP_WIDTH	= 240;
	private static final int	BITMAP_HEIGHT	= 320;
	private int					_width			= BITMAP_WIDTH;
	private int					_height			= BITMAP_HEIGHT;

	private final RectF			_bitmapRectF;
	private final RectF			_borderRectF;
	private final RectF			_premiumBgRectF;
	private final RectF			_premiumSignRectF;

	private static int			BORDER_COLOR	= Color.parseColor("#DADADA");

	private final Paint			_bitmapPaint;
	private final Paint			_borderPaint;
	private Paint				_premiumBgPaint;
	private Paint				_premiumSignPaint;

	private boolean				_isPaid, _isPurchased;

	/**
	 * Shared by all instances and loaded lazily in init, which fills a field only while it is
	 * still null.
	 */
	private static Bitmap		_premiumBg, _premiumPurchaseTick, _premiumLock;

	public RoundCardTransformation(Resources resources, boolean isPaid, boolean isPurchased) {

		_bitmapPaint = new Paint();
		_borderPaint = new Paint();

		_bitmapRectF = new RectF();
		_borderRectF = new RectF();
		_premiumBgRectF = new RectF();
		_premiumSignRectF = new RectF();

		_premiumBgPaint = new Paint();
		_premiumSignPaint = new Paint();

		init(resources, isPaid, isPurchased);
	}

	public RoundCardTransformation(Resources resources, boolean isPaid, boolean isPurchased, int width, int height) {

		_width = width;
		_height = height;

		_bitmapPaint = new Paint();
		_borderPaint = new Paint();

		_bitmapRectF = new RectF();
		_borderRectF = new RectF();
		_premiumBgRectF = new RectF();
		_premiumSignRectF = new RectF();

		_premiumBgPaint = new Paint();
		_premiumSignPaint = new Paint();

		init(resources, isPaid, isPurchased);
	}

	private void init(Resources resources, boolean isPaid, boolean isPurchased) {

		_isPaid = isPaid;
		_isPurchased = isPurchased;

		_bitmapPaint.setStyle(Paint.Style.FILL);
		_bitmapPaint.setDither(true);
		_bitmapPaint.setAntiAlias(true);
		_bitmapPaint.setFilterBitmap(true);

		// The grey paint fills the full card rectangle before the avatar is drawn over a rectangle
		// inset by AVATAR_BORDER on every side, so the grey shows as a frame that wide. With the
		// default size and a border of 4, the avatar spans 4 to 236 across and 4 to 316 down.
		_borderPaint.setColor(BORDER_COLOR);
		_borderPaint.setDither(true);
		_borderPaint.setAntiAlias(true);
		_borderPaint.setFilterBitmap(true);

		// убираем границы для прямоугольника bitmap, обрезаем их на размер imageview

		_bitmapRectF.set(AppSettings.AVATAR_BORDER, AppSettings.AVATAR_BORDER, _width - AppSettings.AVATAR_BORDER, _height - AppSettings.AVATAR_BORDER);
		// аватар рисуется в границах прямоугольника _bitmapRectF

		if (isPaid) {

			// делаем эти трансформации только для платной карты

			if (_premiumBg == null) {
				// Decoded with whichever Resources arrive here first; later instances reuse the
				// same bitmaps.
				_premiumBg = BitmapFactory.decodeResource(resources, R.drawable.bg_premium);
			}
			if (_premiumPurchaseTick == null) {
				_premiumPurchaseTick = BitmapFactory.decodeResource(resources, R.drawable.ic_premium);
			}
			if (_premiumLock == null) {
				_premiumLock = BitmapFactory.decodeResource(resources, R.drawable.ic_premium_lock);
			}

			// Copies the avatar paint's dither, antialias and filter flags. It then takes the lock
			// bitmap as its shader for unpurchased cards, or the tick for purchased ones.
			_premiumSignPaint = new Paint(_bitmapPaint);
			BitmapShader signShader;

			// выбираем иконку, которую поставим в правый нижний угол. Для платной карты с покупкой это тик, иначе иконка замка
			if (!_isPurchased) {
				_premiumSignRectF.set(0, 0, _premiumLock.getWidth(), _premiumLock.getHeight());
				signShader = new BitmapShader(_premiumLock, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			} else {
				_premiumSignRectF.set(0, 0, _premiumPurchaseTick.getWidth(), _premiumPurchaseTick.getHeight());
				signShader = new BitmapShader(_premiumPurchaseTick, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			}

			_premiumSignPaint.setShader(signShader);

			_premiumBgRectF.set(0, 0, _premiumBg.getWidth(), _premiumBg.getHeight());
			// Copied while the avatar paint still has no shader, so this paint carries none.
			_premiumBgPaint = new Paint(_bitmapPaint);

			// + делаем основной шейдер на фон "PREMIUM, который рисуем ниже"
			BitmapShader bgShader = new BitmapShader(_premiumBg, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

			// transform replaces this shader with one over the scaled source before drawing
			// anything. The background bitmap therefore reaches the canvas only through
			// drawBitmap.
			_bitmapPaint.setShader(bgShader);

		}

		// а это прямоугольник для рисования обводки
		_borderRectF.set(0, 0, _width, _height);

	}

	@Override
	public String key() {
		// Every instance returns the same key, whatever its size or premium flags.
		return "round_card";
	}

	@Override
	public Bitmap transform(Bitmap source) {

		// A null source yields a 1 by 1 alpha-only bitmap instead of an exception.
		if (source == null) {
			return Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
		}

		Bitmap output = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);

		// в качестве основы берем исходник, масштабированный до нужных размеров
		Bitmap copy = Bitmap.createScaledBitmap(source, _width, _height, true);

		// createScaledBitmap can return the source itself when no scaling is needed. The source is
		// recycled only when a separate copy was made, as Picasso expects of a transformation that
		// returns a new bitmap.
		if (source != copy) {
			source.recycle();
		}

		BitmapShader shader = new BitmapShader(copy, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

		// красим _bitmapPaint, заранее подготовленную в init

		_bitmapPaint.setShader(shader);

		Canvas canvas = new Canvas(output);
		// Border first, avatar second: the later rounded rectangle covers the first except for its
		// inset edge.
		canvas.drawRoundRect(_borderRectF, AppSettings.CORNER_ROUND, AppSettings.CORNER_ROUND, _borderPaint);
		canvas.drawRoundRect(_bitmapRectF, AppSettings.CORNER_ROUND, AppSettings.CORNER_ROUND, _bitmapPaint);

		if (_isPaid) {

			// рисуем бэкграунд для PREMIUM

			int bgLeft = _width - _premiumBg.getWidth() - 15, bgTop = _height - _premiumBg.getHeight() - 15;
			// The plate's right and bottom edges sit 15 px inside the card, so a 240 px card and a
			// 60 px plate put its left edge at 165.
			canvas.drawBitmap(_premiumBg, bgLeft, bgTop, _premiumBgPaint);

			// рисуем значок для PREMIUM
			if (_isPurchased) {
				// The icon is centred on the plate by adding half the size difference to the
				// plate's corner. A 60 px plate and a 24 px tick give an offset of 18.
				canvas.drawBitmap(_premiumPurchaseTick, (_premiumBg.getWidth() - _premiumPurchaseTick.getWidth()) / 2 + bgLeft,
						bgTop + (_premiumBg.getHeight() - _premiumPurchaseTick.getHeight()) / 2, _premiumSignPaint);
			} else {
				canvas.drawBitmap(_premiumLock, (_premiumBg.getWidth() - _premiumLock.getWidth()) / 2 + bgLeft,
						bgTop + (_premiumBg.getHeight() - _premiumLock.getHeight()) / 2, _premiumSignPaint);
			}
		}

		// Once drawn into output, the scaled copy is no longer needed; output is the only bitmap
		// returned.
		copy.recycle();
		return output;

	}
}
