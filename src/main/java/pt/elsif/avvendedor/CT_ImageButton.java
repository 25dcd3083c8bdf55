/*
 * A LinearLayout that holds a single ImageView showing a normal or pressed image, and passes
 * clicks and long clicks to optional listeners along with the key and caption it was set up with.
 * The constructors only store the context and a default 128 size. e_InitCtrl must run next: it
 * creates and sizes the ImageView, builds the state drawable and attaches the touch handlers.
 * setEnabled then switches between that drawable and the disabled bitmap.
 */
package pt.elsif.avvendedor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

/**
 * 
 * Botao de imagem construido sobre um LinearLayout
 * 
 *
 */
public class CT_ImageButton extends LinearLayout {


	//========================================================================
	//===========================  D e c l a r a c o e s ========================

	OnImageClickListener onImageClick  = null;
	/**
	 * Optional long-click callback; while it is null, long presses reach no listener.
	 */
	onImageLongClickListener onImageLongClick  = null;

	private String mKey     = "";
	private String mCaption = "";
	private    Context mctx = null;


	public Bitmap mPic_nor = null;
	public Bitmap mPic_dw  = null;
	public Bitmap mPic_dis = null;

	/**
	 * Gets its two entries in e_InitCtrl; the pressed image shows while touched, otherwise the
	 * normal one.
	 */
	private StateListDrawable states = new StateListDrawable();
	private int mMaxWidth  = 0;
	private int mMaxHeight = 0;
	private ImageView mImgView;
	private CT_ImageButton thisInstance;


	//========================================================================
	//===========================  C o n t r u t o r e s =====================

	public CT_ImageButton(Context context) {
		super(context);
		Init( context);
	}

	public CT_ImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init( context);
	}




	public void setOnImageClickListener(OnImageClickListener onImageClick){
		this.onImageClick = onImageClick;
	}


	public void setOnImageLongClickListener(onImageLongClickListener onImageLongClick){
		this.onImageLongClick = onImageLongClick;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// mImgView is only created in e_InitCtrl, so this method needs that call to have happened
		// first.
		mImgView.setEnabled(enabled);

		if (enabled){
			// Re-enabling restores the state drawable, so the pressed image works again after the
			// disabled bitmap was shown.
			mImgView.setImageDrawable(states);
		}	else {
			mImgView.setImageBitmap(mPic_dis);
		}
	}

	/**
	 * Iniciar controlo
	 * 
	 * @param  mKey        : chave para passar ao parent e identificar
	 * @param  mCaption    : legenda
	 * @param  _mPic_nor   : bitmap
	 * @param  _mPic_dw    : bitmap premido
	 * @param  _mPic_dis   : bitmap inactivo
	 */
	public void e_InitCtrl(String mKey, String mCaption, Bitmap _mPic_nor, Bitmap _mPic_dw, Bitmap _mPic_dis, int mMaxWidth, int mMaxHeight ){


		this.mKey = mKey;
		this.mCaption = mCaption;
		this.mPic_nor = _mPic_nor;
		this.mPic_dw = _mPic_dw;
		this.mPic_dis = _mPic_dis;


		this.mMaxHeight = mMaxHeight;
		this.mMaxWidth  = mMaxWidth;

		this.setMinimumHeight(mMaxHeight);	this.setMinimumWidth(this.mMaxWidth); 
		
		mImgView = new ImageView(mctx);
		 
		 
		 
		// Copying getLayoutParams requires this layout to already have params, such as when
		// inflated or added to a parent; the image is then centred and fixed at the maximum size.
		LinearLayout.LayoutParams params=  new LinearLayout.LayoutParams(this.getLayoutParams() );
		params.gravity = Gravity.CENTER;
		params.height = mMaxHeight;
		params.width = mMaxWidth;
		
		mImgView.setLayoutParams(params);
		mImgView.setScaleType(ScaleType.CENTER_INSIDE);
		this.addView(mImgView);
		

		mImgView.setMinimumHeight(mMaxHeight);	mImgView.setMinimumWidth(mMaxWidth); 
		mImgView.setMaxHeight(mMaxHeight);	mImgView.setMaxWidth(mMaxWidth); 		
		
		
		
		// StateListDrawable uses the first entry that matches, and the empty state set matches
		// anything, so the pressed entry must be added first or it would never show.
		this.states.addState( new int[] {android.R.attr.state_pressed}, Funcoes.drawable_bitmap2Drawable(this.mctx, _mPic_dw)  );
		this.states.addState(new int[] {}, Funcoes.drawable_bitmap2Drawable(this.mctx, _mPic_nor));
		mImgView.setImageDrawable(this.states);  

		

		
		mImgView.setOnClickListener (new OnClickListener(){	
			public void onClick(View v){
				if (thisInstance.onImageClick != null) {
					thisInstance.onImageClick.onImageClick(CT_ImageButton.this.mKey, CT_ImageButton.this.mCaption);
				}
			}
		});

		mImgView.setOnLongClickListener (new OnLongClickListener(){	
			public boolean onLongClick(View v){
				if (thisInstance.onImageLongClick!= null) {
					thisInstance.onImageLongClick.onImageLongClick(thisInstance, CT_ImageButton.this.mKey, CT_ImageButton.this.mCaption);
				}
				// Returning false leaves the long press unconsumed, so the click listener may also
				// fire when the finger lifts.
				return false;

			}
		});


	}


	private void Init(Context context ){

		this.mctx = context;
		// Default of 128 by 128 until e_InitCtrl supplies the real size.
		this.mMaxWidth = 128;
		this.mMaxHeight =128;
		this.setClickable(true);
		thisInstance = this;
		

	}



	//========================================================================
	//===========================  E v e n t o s =============================

	public interface OnImageClickListener {
		void onImageClick(String mKey,String mCaption);
	}
	
	public interface onImageLongClickListener {
		void onImageLongClick(View mInstance, String mKey,String mCaption);
	}


}
