/*
 * Lets the user personalize a card template by typing a greeting and a signature that are drawn
 * onto a copy of the template image as a live preview. Picasso loads the image into cardImg; its
 * success callback keeps the loaded bitmap, allocates a same-size cardBitmap and scales the
 * preview to the preview dimensions. Each text change updates a counter, redraws through
 * drawPicture and trims the text to the template's limit. Send posts the unchanged card when both
 * fields are blank, and otherwise uploads the drawn bitmap and posts the card built from the
 * server's reply. onDestroyView recycles cardBitmap.
 */
package com.ixvelix.bday.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvelix.bday.R;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.events.UserCardSelectEvent;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.managers.CategoriesManager;
import com.ixvelix.bday.managers.TypefaceManager;
import com.ixvelix.bday.vos.CardVO;
import com.ixvelix.bday.vos.TemplateVO;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalizeCardFragment extends DispatcherFragment {
	/**
	 * These fields are static, so the last loaded image size is shared across instances and reused
	 * for scaling when a load yields no bitmap.
	 */
	private static int bitmapWidth;
	private static int bitmapHeight;
	private TemplateVO templateVO;
	private EditText greetingsEditText;
	private TextView greetingsCurrent;
	private EditText signEditText;
	private TextView signCurrent;
	private ImageView cardImg;
	private Bitmap originalBitmap = null;
	/**
	 * Drawing target the same size as originalBitmap. It stays null until the image loads, and
	 * while it is null text changes skip redrawing and Send does nothing.
	 */
	private Bitmap cardBitmap = null;

	/**
	 * Repaints cardBitmap from scratch by copying originalBitmap, then drawing the greeting and
	 * the signature each in its own box. The canvas is translated to a box's origin and back
	 * afterwards, so the sign position is absolute, not relative to the text box. Returns the same
	 * bitmap object on every call.
	 */
	private Bitmap drawPicture() {
		Canvas cardCanvas = new Canvas(cardBitmap);
		cardCanvas.drawBitmap(originalBitmap, 0, 0, null);

		TextPaint paint = new TextPaint();
		// Only the first typeface and first color of each list are used; the typeface is read from
		// assets at fonts/<name>.ttf, and a null list leaves the default font.
		if (templateVO.getTextTypefaces() != null) {
			Typeface greetingsTypeface = TypefaceManager.getInstance().getTypeface(
					String.format("fonts/%s.ttf", templateVO.getTextTypefaces().get(0)), getActivity().getAssets());
			paint.setTypeface(greetingsTypeface);
		}
		paint.setColor(templateVO.getTextColors().get(0));
		paint.setAntiAlias(true);
		paint.setTextSize(templateVO.getTextSize());
		TextPaint signPaint = new TextPaint();
		if (templateVO.getSignTypefaces() != null) {
			Typeface signTypeface = TypefaceManager.getInstance().getTypeface(
					String.format("fonts/%s.ttf", templateVO.getSignTypefaces().get(0)), getActivity().getAssets());
			signPaint.setTypeface(signTypeface);
		}
		signPaint.setColor(templateVO.getSignColors().get(0));
		signPaint.setAntiAlias(true);
		signPaint.setTextSize(templateVO.getSignSize());

		cardCanvas.translate(templateVO.getTextX(), templateVO.getTextY());
		String textStrokeColor = templateVO.getTextStrokeColor();
		// With a stroke color set, an outlined copy of the text is drawn first and the fill on
		// top, giving each glyph a border.
		if (textStrokeColor != null && textStrokeColor.length() > 0) {
			TextPaint paintBorder = new TextPaint(paint);
			paintBorder.setStyle(Paint.Style.STROKE);
			paintBorder.setColor(Color.parseColor(textStrokeColor));
			paintBorder.setStrokeWidth(templateVO.getTextStrokeWidth());

			StaticLayout textBorderLayout = new StaticLayout(greetingsEditText.getText().toString(), paintBorder,
					templateVO.getTextWidth(), templateVO.getTextAlign(), 1, 1, false);
			textBorderLayout.draw(cardCanvas);
		}

		StaticLayout textLayout = new StaticLayout(greetingsEditText.getText().toString(), paint,
				templateVO.getTextWidth(), templateVO.getTextAlign(), 1, 1, false);
		textLayout.draw(cardCanvas);

		cardCanvas.translate(-templateVO.getTextX(), -templateVO.getTextY());
		cardCanvas.translate(templateVO.getSignX(), templateVO.getSignY());

		String signStrokeColor = templateVO.getSignStrokeColor();
		if (signStrokeColor != null && signStrokeColor.length() > 0) {
			TextPaint paintSignBorder = new TextPaint(signPaint);
			paintSignBorder.setStyle(Paint.Style.STROKE);
			paintSignBorder.setColor(Color.parseColor(signStrokeColor));
			paintSignBorder.setStrokeWidth(templateVO.getSignStrokeWidth());

			StaticLayout signBorderLayout = new StaticLayout(signEditText.getText().toString(), paintSignBorder,
					templateVO.getSignWidth(), templateVO.getSignAlign(), 1, 1, false);
			signBorderLayout.draw(cardCanvas);
		}

		StaticLayout signLayout = new StaticLayout(signEditText.getText().toString(), signPaint,
				templateVO.getSignWidth(), templateVO.getSignAlign(), 1, 1, false);
		signLayout.draw(cardCanvas);
		cardCanvas.translate(-templateVO.getSignX(), -templateVO.getSignY());

		return cardBitmap;
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(signEditText.getWindowToken(), 0);
	}

	/**
	 * True only when both fields are blank after trimming, so text of spaces alone counts as
	 * empty.
	 */
	private boolean isFieldsEmpty() {
		String greetings = greetingsEditText.getText().toString();
		String sign = signEditText.getText().toString();
		return (greetings.trim().length() == 0) && (sign.trim().length() == 0);
	}

	public static PersonalizeCardFragment newInstance(TemplateVO template) {
		PersonalizeCardFragment f = new PersonalizeCardFragment();
		Bundle args = new Bundle();
		args.putParcelable("templates", template);
		f.setArguments(args);

		return f;
	}

	@Override
	public int getLayoutId() {
		return R.layout.layout_personalize_card;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		templateVO = getArguments().getParcelable("templates");

		TextView currentGreetings = (TextView) view.findViewById(R.id.totalMessageCount);
		greetingsCurrent = (TextView) view.findViewById(R.id.currentMessageCount);
		TextView currentSign = (TextView) view.findViewById(R.id.totalSignCount);
		signCurrent = (TextView) view.findViewById(R.id.currentSignCount);
		greetingsEditText = (EditText) view.findViewById(R.id.greetingsEditText);
		signEditText = (EditText) view.findViewById(R.id.signEditText);
		cardImg = (ImageView) view.findViewById(R.id.cardsImg);
		TextView sendButton = (TextView) view.findViewById(R.id.btn_send);

		// The image loads asynchronously; until onSuccess runs, cardBitmap stays null.
		Picasso.get().load(templateVO.getImage()).into(cardImg, new Callback() {
			@Override
			public void onSuccess() {
				// Skipped once the fragment is detached. Any exception during setup is caught and
				// ignored, leaving the preview as Picasso loaded it.
				if (!isDetached()) {
					try {
						originalBitmap = ((BitmapDrawable) cardImg.getDrawable()).getBitmap();
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cardImg
								.getLayoutParams();
						final int previewHeight = (int) getResources()
								.getDimension(R.dimen.personalization_card_preview_height);

						final int previewWidth = (int) getResources()
								.getDimension(R.dimen.personalization_card_preview_width);
						if (originalBitmap != null) {
							cardBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(),
									Bitmap.Config.ARGB_8888);
							cardImg.setImageBitmap(drawPicture());
							bitmapWidth = originalBitmap.getWidth();
							bitmapHeight = originalBitmap.getHeight();
						}

						// Scales the full-size bitmap down to the preview size; for example, a
						// 1000-pixel-wide image and a 250-pixel preview width give 0.25.
						cardImg.setScaleX((float) previewWidth / (float) bitmapWidth);
						float scaleY = (float) previewHeight / (float) bitmapHeight;
						cardImg.setScaleY(scaleY);
						// Scaling happens about the view's center while layout still counts the
						// unscaled height, so both margins are pulled in by half the height lost.
						// For example, height 800 with scaleY 0.5 gives (800 - 400) / 2 = 200
						// pixels off each margin.
						final int topAdjustment = (int) ((bitmapHeight - bitmapHeight * scaleY) / 2);
						layoutParams.topMargin -= topAdjustment;
						layoutParams.bottomMargin -= topAdjustment;
						cardImg.setLayoutParams(layoutParams);
					} catch (Exception ignore) {
					}
				}

			}

			@Override
			public void onError(Exception e) {
			}
		});

		currentGreetings.setText(String.valueOf(templateVO.getTextLength()));
		currentSign.setText(String.valueOf(templateVO.getSignLength()));

		greetingsEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The counter shows the length before trimming; for example, pasting 15 characters
				// against a limit of 10 shows 15 briefly, and the re-entrant call after trimming
				// shows 10.
				greetingsCurrent.setText(String.valueOf(s.length()));
				if (cardBitmap != null) {
					cardImg.setImageBitmap(drawPicture());
				}
				// Over-long text is cut to the first getTextLength() characters and the cursor
				// moves to the end. That setText fires this watcher again, which redraws with the
				// trimmed text.
				if (greetingsEditText.getText().toString().length() > templateVO.getTextLength()) {
					greetingsEditText.setText(s.toString().subSequence(0, templateVO.getTextLength()),
							TextView.BufferType.EDITABLE);
					greetingsEditText.setSelection(greetingsEditText.getText().length());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		signEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Same counter, redraw and trimming as the greeting, using the signature's limit.
				signCurrent.setText(String.valueOf(s.length()));
				if (cardBitmap != null) {
					cardImg.setImageBitmap(drawPicture());
				}
				if (signEditText.getText().toString().length() > templateVO.getSignLength()) {
					signEditText.setText(s.toString().subSequence(0, templateVO.getSignLength()),
							TextView.BufferType.EDITABLE);
					signEditText.setSelection(signEditText.getText().length());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cardBitmap != null) {
					hideKeyboard();
					// With both fields blank nothing is uploaded: the unchanged card is looked up
					// by the template's card id and posted as selected.
					if (isFieldsEmpty()) {
						CardVO temp = CategoriesManager.getInstance().getCardById(templateVO.getCardId());
						UserCardSelectEvent e = new UserCardSelectEvent(temp);
						EventBus.getDefault().post(e);
					} else {
						getLoader().show();
						// Plus signs in the template title become spaces before upload.
						String title = templateVO.getTitle().replace("+", " ");
						ServerCommunicator.uploadCard(cardBitmap, title, String.valueOf(templateVO.getId()),
								new ILoadListener() {
									@Override
									public void onLoadComplete(Object json) {
										// A reply without an error key is parsed into a new CardVO
										// and posted on the UI thread; a JSONException there is
										// only printed.
										JSONObject j = (JSONObject) json;
										// A response with an "error" key hides the loader and
										// tells the user.
										if (!j.has("error")) {
											try {
												final CardVO temp = new CardVO();
												temp.fillDataFromJson(j, null);
												getActivity().runOnUiThread(new Runnable() {
													public void run() {
														EventBus.getDefault().post(new UserCardSelectEvent(temp));
													}
												});
											} catch (JSONException e) {
												e.printStackTrace();
											}
										} else {
											getActivity().runOnUiThread(new Runnable() {
												public void run() {
													getLoader().hide();
													Toast.makeText(getActivity(), R.string.card_upload_error, Toast.LENGTH_LONG).show();
												}
											});
										}
									}
								});
					}
				}
			}
		});
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// cardBitmap is owned by this fragment and recycled with its view. Nulling it means a new
		// view has no drawable card until the image loads again.
		if (cardBitmap != null) {
			cardBitmap.recycle();
			cardBitmap = null;
		}
	}
}
