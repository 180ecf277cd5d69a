/*
 * Draws a live value as an LED-style bar with a peak marker, a scrolling histogram, or a mirrored
 * wave, and overlays a title plus an extra string. SetValue is the entry point: histogram and wave
 * modes write into a 512-slot ring buffer at mGraphP, while bar mode stores normalized current and
 * peak values. onDraw then reads the ring buffer backwards, so the newest sample lands at the
 * right edge. mMaxInv is computed by SetMax according to mGraphType at that moment, so
 * setGraphType must run before SetMax.
 */
package com.selvodex.atr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

public class GraphView extends View {
	//■ 位置定数
	static final int LEFT=0;
	static final int RIGHT=1;
	//■ ネームスペース
	//◇ XML属性（text）の取得に使用（値はnamespaceのURL）
	final String androidns="http://schemas.android.com/apk/res/android";
	//■ 定数
	//◇ 色定義
	final int[] mGradient2={0xFFE04040, 0xFF50C050};
	/**
	 * Applied from bottom to top in wave mode, so the bar middle is green and both tall ends shade
	 * to red.
	 */
	final int[] mGradient3={0xFFE04040, 0xFF50C050, 0xFFE04040};
	//■ 変数群
	//◇ 文字色
	private int mTextColor=-1;
	//◆ グラフを表示しないかどうか
	private boolean mNA=false;
	//◆ タイトル文字列
	private String mTitle="";
	//◆ 拡張文字列
	private String mExt="";
	//◆ 拡張文字列位置
	private int mExtType=0;
	//◆ グラフ表示方法 0=LEDタイプ、1=ヒストグラム、2=Wave
	private int mGraphType=0;
	//◆ グラフの履歴
 	final private int GRAPHSIZE=512;
 	/**
 	 * Ring buffer whose index wraps with the 0x01FF mask, so its length must stay 512.
 	 */
 	private float mGraph[]=new float[GRAPHSIZE];
	private int mGraphP=0;//◇ 書き込み位置
	private Paint mPaint;
	private LinearGradient mLG=null;
	//◆ しきい値
	private float mCutoff=0.75f;
	private int mMax=100;//◇ 絶対的な最大値
	/**
	 * Multiplier that turns raw values into a 0-to-1 height; set by SetMax.
	 */
	private float mMaxInv=0.01f;//◇ 最大値の逆数
	private float mVal=-1.0f;//◇ グラフ表示系が使う、正規化された値。-1.0なら表示しない
	private float mPeak=-1.0f;//◆ 正規化されたピーク値。-1.0なら表示しない
	//◆ 画面解像度対応用
	private float mDensity=1.0f;
	private float mTextSize=16.0f;
	//◆ 目盛り線位置用カウンター
	private int mTic=0;
	//■ コンストラクタ
	//◇ コード内から
	public GraphView(Context context) {
		super(context);
		Inits(context, null);
	}
	//◇ XMLレイアウトから（インフレーション）
	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Inits(context, attrs);
	}
	//◇ XMLレイアウトから（スタイル）
	public GraphView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Inits(context, attrs);
	}
	//■ 設定読み込み・初期化
	private void Inits(Context context, AttributeSet attrs) {
		if(null != attrs) {
			//◇ タイトル文字列を取得
			int textId=attrs.getAttributeResourceValue(androidns, "text", 0);
			// getAttributeResourceValue returns the default 0 when text is not a resource
			// reference, so a literal string is ignored.
			if(0 != textId){
				//◇ リソースから指定されている
				mTitle=getResources().getString(textId);
			}
		}
		//◇ コンテキストからウィンドウマネージャーを取得
		WindowManager wm=(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		//◇ ディスプレイ情報を取得
		DisplayMetrics dm=new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		//◇ 画面解像度を取得（1未満は1として扱う）
		mDensity=dm.density;
		if(1 > mDensity){ mDensity=1; }
		//◇ 文字サイズを解像度に合わせて調整
		mTextSize=12*mDensity;
		mPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextSize(mTextSize);
	}
	//■ インスタンス間コピー
	public void Copy(GraphView obj){
		mGraphType=obj.mGraphType;
		mLG=null;
		mGraphP=obj.mGraphP;
		mTic=obj.mTic;
		// mGraphType already holds the source's mode here, so history is copied only for the
		// ring-buffer modes; mLG is nulled so the gradient is rebuilt with this view's height.
		if(0 < mGraphType){
			for(int i=0; i<GRAPHSIZE; i++){
				mGraph[i]=obj.mGraph[i];
			}
		}
	}
	//■ グラフ履歴のセット
	public void Set(int[] data, int start){
		if(null == data){ return; }
		for(int i=0; i<GRAPHSIZE; i++){
			//◇ 対数表示:変化が小さい小音領域を見やすく
			//無限大に発散しない変数変換 f(x)=1-cutoff/(x+cutoff)
			mGraph[i]=0.001f+(1.0f-mCutoff/(data[start]+mCutoff))*mMaxInv;
			// The mask wraps the index at 512, so GRAPHSIZE must stay 512; Set reads 512 entries
			// of data from index start.
			start=(start+1)&0x01FF;//◇ 0x01FF=0b00 0001 1111 1111;
		}
	}
	//■ ゲッター・セッター
	//◇ 表示のレンジを指定
	public void SetMax(float cutoff, int max){
		// Clamping to at least 1 keeps 1.0f/mMax from dividing by zero.
		if(1 > max){ max=1; }
		mCutoff=cutoff;
		mMax=max;
		if(2 == mGraphType){
			//f(x)=1-cutoff/(x+cutoff)が、(x=mMax)で2分の1の値になるように
			mMaxInv=0.5f/(1.0f-mCutoff/(mCutoff+mMax));
		}else{
			//barステータス表示なら1/mMax
			mMaxInv=1.0f/mMax;
		}
	}
	//◇ 新しい値を取り込む
	 public void SetValue(int val, int peak, String ext, int exttype){
		 mExt=ext;
		 mExtType=exttype;
		 mNA=false;//◇ グラフ表示を有効にする
		// Only the upper bound is clamped; negative input passes through.
		if(mMax < val){ val=mMax; }
		if(mMax < peak){ peak=mMax; }
		if(1 == mGraphType){
			//◇ ヒストグラム時
			mGraph[mGraphP]=0.002f+val*mMaxInv;//< 0でも最小の高さが表示されるように
			mGraphP=((mGraphP+1)&0x01FF);//◇ 0x01FF=0b00 0001 1111 1111;
		}else if(2 == mGraphType){
			//◇ wave表示時
			mGraph[mGraphP]=0.001f+(1-mCutoff/(mCutoff+val))*mMaxInv;
			mGraphP=((mGraphP+1)&0x01FF);//◇ 0x01FF=0b00 0001 1111 1111;
		}else{
			//◇ LED or バーグラフ時
			mVal=val*mMaxInv;
			mPeak=peak*mMaxInv;
		}
		// mTic cycles 0..39 and shifts the wave-mode tick lines one bar per sample, so they scroll
		// with the data.
		mTic=(mTic+1)%40;
		invalidate();
	 }
	//■ 描画
	@Override
	protected void onDraw(Canvas canvas) {
		int width=getWidth();
		int height=getHeight();
		if(!mNA){//◇ グラフ値があるなら
			if(1 == mGraphType){
				// The gradient is built once per mode with the height at this moment, and is reset
				// only by setGraphType or Copy.
				if(null == mLG){
					//◇ 線形グラデーションを生成
					mLG=new LinearGradient(0, 0, 0, height, mGradient2, null, Shader.TileMode.CLAMP);
				}
				mPaint.setShader(mLG);
				mPaint.setColor(-1);
				int w=1;
				// Doubles the bar width until 512 bars cover the view; for example, width 1080
				// gives w=4.
				while(w*GRAPHSIZE < width){
					w*=2;//◆ 広い画面に対応するためバーの幅を調整
				}
				// Starts at the newest sample, one slot before the write position; adding
				// GRAPHSIZE before the mask keeps p non-negative, so mGraphP 0 gives 511.
				int p=mGraphP+GRAPHSIZE-1;
				p&=0x01FF;//◇ 0x01FF=0b00 0001 1111 1111;
				// Walks from the right edge leftward while any part of a bar is still visible, so
				// i may go negative.
				for(int i=width-w; -w<i; i-=w){
					canvas.drawRect(i, height-mGraph[p]*height, i+w, height, mPaint);
					p+=GRAPHSIZE; p--; p&=0x01FF;//◇ 0x01FF=0b00 0001 1111 1111;
				}
				mPaint.setShader(null);
			}else if(2 == mGraphType){
				if(null == mLG){
					//◇ 線形グラデーションを生成
					mLG=new LinearGradient(0, height, 0, 0, mGradient3, null, Shader.TileMode.CLAMP);
				}
				mPaint.setShader(mLG);
				mPaint.setColor(-1);
				// Bars extend h both up and down from the middle, so a normalized value of 0.5
				// fills the full height.
				int m=height/2;
				int w=1;
				while(w*GRAPHSIZE < width){
					w*=2;//◆ 広い画面に対応するためバーの幅を調整
				}
				int p=mGraphP+GRAPHSIZE-1;
				p&=0x01FF;//◇ 0x01FF=0b00 0001 1111 1111;
				for(int i=width-w; -w<i; i-=w){
					float h=height*mGraph[p];
					canvas.drawRect(i, m-h, i+w, m+h, mPaint);
					p+=GRAPHSIZE; p--; p&=0x01FF;//◇ 0x01FF=0b00 0001 1111 1111;
				}
				mPaint.setShader(null);
				mPaint.setColor(0x40FFFFFF);
				canvas.drawRect(0, m, width, m+1, mPaint);
				// Ticks are spaced 40 bars apart; since mTic grows by one per sample, each tick
				// moves left one bar width in step with the graph.
				for(int i=width-mTic*w; 0<=i; i-=w*40){
					canvas.drawRect(i, 0, i+1, height, mPaint);
				}
			}else{//◇ LED or バーグラフ時
				// A value of -1 marks "nothing to show" and skips drawing.
				if(0.0f <= mVal){
					mPaint.setColor(mCutoff<mVal? 0xFFC04040:0xFF60A060);
					canvas.drawRect(0, 0, width*mVal, height, mPaint);
				}
				if(0.0f <= mPeak){
					// The peak marker is as wide as 10% of the height, ends at the peak position,
					// and is clamped to start at x 0.
					float h=height*0.1f;
					float p=width*mPeak-h;
					if(0.0f>p){p=0;}
					mPaint.setColor(mCutoff<mPeak? 0xFFFF4040:0xFF40E040);
					canvas.drawRect(p, 0, p+h, height, mPaint);
				}
			}
		}
		mPaint.setColor(mTextColor);
		mPaint.setTextAlign(Paint.Align.LEFT);
		Rect rectText=new Rect();
		mPaint.getTextBounds(mTitle, 0, mTitle.length(), rectText);
		// Subtracting the bounds' centre offset from the baseline centres the title vertically.
		float posY1 = height*0.5f - rectText.exactCenterY();
		mPaint.setShadowLayer(mDensity, mDensity, mDensity, 0xC0000000);
		if(LEFT==mExtType){
			canvas.drawText(mTitle+mExt, mTextSize*0.3f, posY1, mPaint);
		}else{
			canvas.drawText(mTitle, mTextSize*0.3f, posY1, mPaint);
			mPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(mExt,width, posY1, mPaint);
		}
		// Clears the shadow so it doesn't carry over to the graph shapes on the next frame.
		mPaint.setShadowLayer(0, 0, 0, 0x00000000);
		super.onDraw(canvas);
	}
	//◇ グラフ表示モードのセット
	public void setGraphType(int type){
		mGraphType=type;
		mGraphP=0;
		mTic=0;
		//◇ 表示モードごとにグラデーションを作り直す
		mLG=null;
		// Zeroes the history only for the ring-buffer modes.
		if(0 < mGraphType){
			for(int i=0; i<GRAPHSIZE; i++){
				mGraph[i]=0;
			}
		}
	}
	//◇ 文字色の設定
	public void setTextColor(int argb){
		mTextColor=argb;
	}
}
