/*
 * Maps a font role (common controls or header) plus either the text or the device locale to an
 * asset font file, loads it once, and pairs it with per-font size, line-spacing, extra-line and
 * padding values in a TypefaceVO. The static tuning maps are filled once in the static block,
 * keyed by file name. getTypeface(AssetManager, String) reads them when it first builds a
 * TypefaceVO for a name and then caches that object. setupTypeface applies the result to a
 * TextView: it recomputes a shared density multiplier from the view's display, then scales the
 * size by the font's resize multiplier and that factor. A separate, lazily created singleton keeps
 * its own path-keyed Typeface cache.
 */
package com.ixvelix.bday.managers;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import com.ixvelix.bday.vos.TypefaceVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class TypefaceManager
{

	private TypefaceManager(){}

	/**
	 * Created on the first getInstance call; because the getter is synchronized, two threads
	 * cannot each create one.
	 */
	private static TypefaceManager _instance;
	/**
	 * Fonts loaded by asset path, e.g. "fonts/<name>.ttf" named by card templates.
	 */
	private final Map<String, Typeface> _fontsByPath = new HashMap<String, Typeface>();

	public static synchronized TypefaceManager getInstance()
	{
		if( _instance == null )
			_instance = new TypefaceManager();
		return _instance;
	}

	/**
	 * Loads the asset font once and keeps it; a font missing from the assets gives the default
	 * typeface instead of an exception.
	 */
	public synchronized Typeface getTypeface( String path, AssetManager mgr )
	{
		// A failed load stores Typeface.DEFAULT in the map too, so a bad path is tried only once
		// and later calls get the default without touching the assets again.
		Typeface font = _fontsByPath.get( path );
		if( font == null )
		{
			try
			{
				font = Typeface.createFromAsset( mgr, path );
			}
			catch( RuntimeException e )
			{
				font = Typeface.DEFAULT;
			}
			_fontsByPath.put( path, font );
		}
		return font;
	}
	/**
	 * Role ids, also used as indexes into _languagesTypefaces, so only 0 and 1 reach a list entry.
	 */
	public static final  int                    COMMON_CONTROLS_TYPEFACE  = 0;
	public static final  int                    HEADER_TYPEFACE           = 1;

	public static final  String[]               APPLICATION_LANGUAGES =
			{
					"English"
					, "Русский"
					, "Español"
			};

	private static final String                 RUSSIAN_COMMON_CONTROLS_TYPEFACE  = "avante.ttf";
	private static final String                 INTERNATION_COMMON_CONTROLS_TYPEFACE  = "avante.ttf";
	private static final String                 INTERNATION_HEADER_TYPEFACE           = "Corinthia.ttf";

	/**
	 * One list per role: index 0 is the international file and index 1, present for common
	 * controls only, is the Russian one; both common entries name the same file.
	 */
	private static final List<ArrayList<String>> _languagesTypefaces    = new ArrayList<ArrayList<String>>();
	private static final Map<String, TypefaceVO> _allTypefaces          = new HashMap<String, TypefaceVO>();

	private static final Map<String, Float>      _sizeMultiplier        = new HashMap<String, Float>();
	private static final Map<String, Float>      _lineSpacingMultiplier = new HashMap<String, Float>();
	private static final Map<String, Integer>    _lineExtraAdd          = new HashMap<String, Integer>();
	private static final Map<String, Integer>    _padding               = new HashMap<String, Integer>();

	/**
	 * Shared by every setupTypeface call and overwritten by each one, so the size step reads the
	 * value just computed for that view's display.
	 */
	private static float                         _densityMultiplier    = 1.0f;


	static
	{
		ArrayList<String> common = new ArrayList<String>();
		common.add( INTERNATION_COMMON_CONTROLS_TYPEFACE );
		common.add( RUSSIAN_COMMON_CONTROLS_TYPEFACE );
		_languagesTypefaces.add( common );

		ArrayList<String> header = new ArrayList<String>();
		header.add( INTERNATION_HEADER_TYPEFACE );
		_languagesTypefaces.add( header );

		_sizeMultiplier.put( INTERNATION_COMMON_CONTROLS_TYPEFACE, 0.46f );
		_sizeMultiplier.put( RUSSIAN_COMMON_CONTROLS_TYPEFACE, 0.46f );
		_sizeMultiplier.put( INTERNATION_HEADER_TYPEFACE, 0.50f );

		_lineSpacingMultiplier.put( INTERNATION_COMMON_CONTROLS_TYPEFACE, 1.0f );
		_lineSpacingMultiplier.put( RUSSIAN_COMMON_CONTROLS_TYPEFACE, 1.0f );
		_lineSpacingMultiplier.put( INTERNATION_HEADER_TYPEFACE, 1.0f );

		_lineExtraAdd.put( INTERNATION_COMMON_CONTROLS_TYPEFACE, 0 );
		_lineExtraAdd.put( RUSSIAN_COMMON_CONTROLS_TYPEFACE, 0 );
		_lineExtraAdd.put( INTERNATION_HEADER_TYPEFACE, 0 );

		int futuraPadding = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_PX, 7f, Resources.getSystem().getDisplayMetrics() );
		_padding.put( INTERNATION_COMMON_CONTROLS_TYPEFACE, 0 );
		_padding.put( RUSSIAN_COMMON_CONTROLS_TYPEFACE, 0 );
		_padding.put( INTERNATION_HEADER_TYPEFACE, 0 );
	}
	/**
	 * On a miss, loads the asset and copies the four tuning values for that name from the static
	 * maps, which hold entries only for the names put there in the static block.
	 */
	public static TypefaceVO getTypeface( AssetManager mgr, String typeface )
	{
		TypefaceVO vo;
		if( _allTypefaces.containsKey( typeface ) )
			vo = _allTypefaces.get( typeface );
		else
		{
			Typeface font = Typeface.createFromAsset(mgr , typeface );
			vo = new TypefaceVO();
			vo.setTypeface( font );
			vo.setResizeMultiplier( _sizeMultiplier.get( typeface ) );
			vo.setExtraAddToLine( _lineExtraAdd.get( typeface ) );
			vo.setLineSpacingMultiplier( _lineSpacingMultiplier.get( typeface ) );
			vo.setPadding( _padding.get( typeface ) );
			_allTypefaces.put( typeface, vo );
		}
		return vo;
	}

	/**
	 * Chooses by device locale, not by text: in a Russian locale the common role takes index 1,
	 * and otherwise every role takes index 0.
	 */
	public static TypefaceVO getTypeface( AssetManager mgr, int typeface )
	{
		if( isRussianLocale() )
		{
			switch( typeface )
			{
				case COMMON_CONTROLS_TYPEFACE:
					return getTypeface( mgr, _languagesTypefaces.get( COMMON_CONTROLS_TYPEFACE ).get( 1 ) );
				case HEADER_TYPEFACE:
					return getTypeface( mgr, _languagesTypefaces.get( HEADER_TYPEFACE ).get( 0 ) );
			}
		}
		return getTypeface( mgr, _languagesTypefaces.get( typeface ).get( 0 ) );
	}

	/**
	 * Chooses by content: the common role takes index 1 when the text contains a letter in the
	 * А..я range, so "Привет" gives 1 and "Hello" gives 0; the header role always takes index 0.
	 */
	public static TypefaceVO getTypeface( AssetManager mgr, int typeface, String text )
	{
		TypefaceVO vo;
		switch( typeface )
		{
			case COMMON_CONTROLS_TYPEFACE:
				vo = getTypeface( mgr, _languagesTypefaces.get( COMMON_CONTROLS_TYPEFACE ).get( isRussianLanguage( text ) ? 1 : 0 ) );
				break;
			case HEADER_TYPEFACE:
				vo = getTypeface( mgr, _languagesTypefaces.get( HEADER_TYPEFACE ).get( 0 ) );
				break;
			default:
				vo = getTypeface( mgr, _languagesTypefaces.get( typeface ).get( 0 ) );
				break;
		}
		return vo;
	}

	public static void setupTypeface( TextView txt, int typeface, String text, float textSize )
	{
		// Must run before the size is computed, because the density factor is stored in a shared
		// static.
		setupDensityMultiplier( txt );
		TypefaceVO vo = getTypeface( txt.getContext().getAssets() ,  typeface, text );
		txt.setTypeface( vo.getTypeface() );
		float resizeMultiplier = vo.getResizeMultiplier();
		// Example: a high-density screen gives 1.4, so for the common font (0.46) a textSize of 20
		// becomes 0.46 × 20 × 1.4 = 12.88.
		txt.setTextSize( resizeMultiplier * textSize * _densityMultiplier );
	}

	public static void setupTypeface( TextView txt, int typeface, String text )
	{
		setupDensityMultiplier( txt );
		TypefaceVO vo = getTypeface( txt.getContext().getAssets(), typeface, text );
		txt.setTypeface( vo.getTypeface() );
		// The first call stores the view's current size, in pixels from getTextSize, in its tag;
		// later calls scale that stored base, so repeated calls don't compound. The tag must be
		// null or a Float.
		if( txt.getTag() == null )
			txt.setTag( txt.getTextSize() );
		float resizeMultiplier = vo.getResizeMultiplier();
		txt.setTextSize( resizeMultiplier * (Float)txt.getTag() * _densityMultiplier );
	}

	public static boolean isRussianLanguage( String text )
	{
		// The pattern matches only when every character lies outside А..я, and the negation gives
		// true for text with at least one such letter; Ё and ё fall outside that range.
		return !Pattern.matches( "[^А-я]*", text );
	}

	public static boolean isRussianLocale()
	{
		String s = Locale.getDefault().toString();
		// Accepts only the bare language "ru" and the locale "ru_RU"; other Russian locales such
		// as "ru_UA" give false.
		return s.equals( "ru_RU" ) || s.equals( "ru" );
	}

	private static void setupDensityMultiplier( TextView txt )
	{
		int densityDpi = txt.getContext().getResources().getDisplayMetrics().densityDpi;
		// Only an exact densityDpi match is recognized; any value not listed falls to the default
		// of 1.0.
		switch( densityDpi )
		{
			case DisplayMetrics.DENSITY_LOW:
				_densityMultiplier = 2.5f;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				_densityMultiplier = 1.0f * 2.0f;
				break;
			case DisplayMetrics.DENSITY_TV:
				_densityMultiplier = 1.0f * 1.5f;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				_densityMultiplier = 1.0f * 1.4f;
				break;
			case DisplayMetrics.DENSITY_400:
				_densityMultiplier = 0.63f;
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
			case DisplayMetrics.DENSITY_XXXHIGH:
				_densityMultiplier = 0.63f;
				break;
			default:
				_densityMultiplier = 1.0f;
				break;
		}
	}


}
