package com.fenvozo.messenger.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.fenvozo.messenger.Define;
import com.fenvozo.messenger.listener.AlertListener;
import com.fenvozo.messenger.sdk.MessengerSDK;
import com.fenvozo.messenger.view.MessengerAlert;

/**
 * Looks up resources by name in the app's own package. getIdentifier returns 0 for an unknown
 * name. The id getters pass that 0 through, while getDrawable, getString, getColor and
 * findViewById hand 0 on to calls that throw Resources.NotFoundException or return null.
 */
public class P {
	
	/**
	 * Get resource id type of Animation
	 * 
	 * @param context Input application context.
	 * @param name Input resource name.
	 * 
	 * @return Resource id type of Animation.
	 */
	public static int getAnimId( Context context, String name ) {
		return context.getResources().getIdentifier( name, "anim", context.getPackageName() );
	}
	
	/**
	 * Get resource id type of Layout
	 * 
	 * @param context Input application context.
	 * @param name Input resource name.
	 * 
	 * @return Resource id type of Layout.
	 */
	public static int getLayoutId( Context context, String name ) {
		return context.getResources().getIdentifier( name, "layout", context.getPackageName() );
	}
	
	/**
	 * Get resource id type of Ids
	 * 
	 * @param context Input application context.
	 * @param name Input resource name.
	 * 
	 * @return Resource id type of Ids.
	 */
	public static int getIdsId( Context context, String name ) {
		return context.getResources().getIdentifier( name, "id", context.getPackageName() );
	}
	
	/**
	 * Get resource id type of String
	 * 
	 * @param context Input application context.
	 * @param name Input resource name.
	 * 
	 * @return Resource id type of String.
	 */
	public static int getStringId( Context context, String name ) {
		return context.getResources().getIdentifier( name, "string", context.getPackageName() );
	}
	
	/**
	 * Get resource id type of Drawable
	 * 
	 * @param context Input application context.
	 * @param name Input resource name.
	 * 
	 * @return Resource id type of Drawable.
	 */
	public static int getDrawableId( Context context, String name ) {
		return context.getResources().getIdentifier( name, "drawable", context.getPackageName() );
	}
	
	/**
	 * Get Drawable resource by name
	 * 
	 * @param context Input application context.
	 * @param name Input resource name.
	 * 
	 * @return Drawable resource.
	 */
	public static Drawable getDrawable( Context context, String name ) {
		return context.getResources().getDrawable( context.getResources().getIdentifier( name, "drawable", context.getPackageName() ) );
	}
	
	/**
	 * Get String resource by name
	 * 
	 * @param context Input application context.
	 * @param name Input resource name.
	 * 
	 * @return String resource.
	 */
	public static String getString( Context context, String name ) {
		return context.getString( context.getResources().getIdentifier( name, "string", context.getPackageName() ) );
	}
	
	/**
	 * Get String resource by name with format
	 * 
	 * @param context Input application context.
	 * @param name Input resource name.
	 * @param formatArgs Input format args.
	 * 
	 * @return Formatted String resource.
	 */
	public static String getString( Context context, String name, Object ... formatArgs ) {
		return context.getString( context.getResources().getIdentifier( name, "string", context.getPackageName() ), formatArgs );
	}
	
	/**
	 * Get View by resource id name.
	 * 
	 * @param context Input activity.
	 * @param name Input resource name.
	 * 
	 * @return Found View.
	 */
	public static View findViewById( Activity context, String name ) {
		return context.findViewById( context.getResources().getIdentifier( name, "id", context.getPackageName() ) );
	}
	
	/**
	 * Get resource id type of Dimen
	 * 
	 * @param context Input application context.
	 * @param name Input resource name.
	 * 
	 * @return Resource id type of Dimen.
	 */
	public static int getDemenId( Context context, String name ) {
		return context.getResources().getIdentifier( name, "dimen", context.getPackageName() );
	}
	
	/**
	 * Get resource id type of Style
	 * 
	 * @param context Input application context.
	 * @param name Input resource name.
	 * 
	 * @return Resource id type of Style.
	 */
	public static int getStyleId( Context context, String name ) {
		return context.getResources().getIdentifier( name, "style", context.getPackageName() );
	}
	
	/**
	 * Get resource id type of Color
	 * 
	 * @param context Input application context.
	 * @param name Input resource name.
	 * 
	 * @return Resource id type of Color.
	 */
	public static int getColorId( Context context, String name ) {
		return context.getResources().getIdentifier( name, "color", context.getPackageName() );
	}
	
	/**
	 * Get Color value by resource name
	 * 
	 * @param context Input application context.
	 * @param name Input resource name.
	 * 
	 * @return Color value.
	 */
	public static int getColor( Context context, String name ) {
		return context.getResources().getColor( context.getResources().getIdentifier( name, "color", context.getPackageName() ) );
	}
	
	/**
	 * True for null, empty or whitespace-only strings.
	 */
	public static boolean isNull( String str ) {
		return str == null || str.trim().length() <= 0;
	}
	
	public static void showErrorAlert( Context context, int rt, String message, View view ) {
		// The alert is shown only for a visible view, with SHOW_LOG on and a launching zone other
		// than "live". Otherwise nothing is shown.
		if( ( view != null && view.getVisibility() == View.VISIBLE ) && Define.SHOW_LOG && !"live".equals( MessengerSDK.getInstance().getLaunchingZone() ) ) {
			MessengerAlert alert = new MessengerAlert( context );
			alert.setGoneNegativeBtn();
			// An rt of -1 means there is no code, so only the message is shown.
			if( rt != -1 ) alert.setDesc( rt + "\n" + message );
			else alert.setDesc( message );
			alert.show();
		}
	}
	
	/**
	 * Both branches hide the close and negative buttons, so the listener handles the only way out.
	 * Outside debug conditions the message is replaced by a generic network error text, and the
	 * code is still shown, even when it is -1.
	 */
	public static void showErrorBackModeAlert( Context context, int rt, String message, View view, AlertListener listener  ) {
		if( ( view != null && view.getVisibility() == View.VISIBLE ) ) {
			if( Define.SHOW_LOG && !"live".equals( MessengerSDK.getInstance().getLaunchingZone() ) ) {
				MessengerAlert alert = new MessengerAlert( context );
				alert.setGoneNegativeBtn();
				alert.setGoneCloseBtn();
				alert.setAlertListener( listener );
				if( rt != -1 ) alert.setDesc( rt + "\n" + message );
				else alert.setDesc( message );
				alert.show();
			} else {
				MessengerAlert alert = new MessengerAlert( context );
				alert.setGoneNegativeBtn();
				alert.setGoneCloseBtn();
				alert.setAlertListener( listener );
				alert.setDesc( rt + "\n" + getString( context, "common_core_alert_error_networknotcode" ) );
				alert.show();
			}
		}
	}

	/**
	 * Children are cleared before their parent. AdapterView is not emptied, because its
	 * removeAllViews throws UnsupportedOperationException. A null view is ignored.
	 */
	public static void recursiveRecycle( View view ) {
		if( view == null ) return;
		view.setBackgroundDrawable( null );

		if( view instanceof ViewGroup ) {
			ViewGroup v = (ViewGroup)view;
			int cnt = v.getChildCount();
			if( v != null ) {
				for( int i=0; i<cnt; i++ ) recursiveRecycle( v.getChildAt( i ) );
				if( !( view instanceof AdapterView<?> ) ) v.removeAllViews();
			}
		}
		unbindViewReferences( view );
	}


	/**
	 * View 정보 초기화
	 * @param vwTop View whose listeners, drawables and references are cleared
	 */
	private static void unbindViewReferences( View vwTop ) {
		// Each call is guarded separately, so one failure does not skip the remaining resets.
		try { vwTop.setOnClickListener( null ); }catch( Exception e ) {}
		try { vwTop.setOnCreateContextMenuListener( null ); }catch( Exception e ) {}
		try { vwTop.setOnFocusChangeListener( null ); }catch( Exception e ) {}
		try { vwTop.setOnKeyListener( null ); }catch( Exception e ) {}
		try { vwTop.setOnLongClickListener( null ); }catch( Exception e ) {}
		try { vwTop.setOnClickListener( null ); }catch( Exception e ) {}
		try { vwTop.setTouchDelegate( null ); }catch( Exception e ) {}

		Drawable background = vwTop.getBackground();
		if( background != null ) {
			try { background.setCallback( null ); }catch( Exception e ) {}
		}

		if( vwTop instanceof ImageView ) {
			ImageView imageView = (ImageView) vwTop;
			Drawable drawable = imageView.getDrawable();
			// Detaching the callback stops the drawable from holding a reference to the view.
			if( drawable != null ) drawable.setCallback( null );
			imageView.setImageDrawable( null );
		} else
			if( vwTop instanceof WebView ) {
				WebView webview = (WebView)vwTop;
				webview.destroyDrawingCache();
			}

		try { vwTop.setBackgroundDrawable( null ); }catch( Exception e ) {}
		try { vwTop.setAnimation( null ); }catch( Exception e ) {}
		try { vwTop.setContentDescription( null ); }catch( Exception e ) {}
		try { vwTop.setTag( null ); }catch( Exception e ) {
			e.printStackTrace();
		}
	}
}
