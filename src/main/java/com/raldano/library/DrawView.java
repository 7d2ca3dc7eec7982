package com.raldano.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;

/** Vista que se encarga de generar el gráfico de la funcion */
public class DrawView extends View 
{ Paint paint = new Paint();
  boolean blackbg;
  Context context;
  String funcname, funcname2, funcname3;
  public double x1,x2,y1,y2;
  boolean MCPLmode;
  int dispwidth,dispheight;
  float radio;
  int movrate,mode; // 0 pan, 1 zoom y in, 2 zoom y out, 3 zoom x in, 4 zoom x out
  ArrayList<String> nvars;
  boolean f1,f2,f3;
  FuncList listaF;
  VarFuncList listaV;
  ListLocals listaL, listaL2;
  PantStatus status;
  boolean c1,c2,c3;
  public ArrayList<Double> xval;
  public ArrayList<Double> yval;
  float pts[];
  public ArrayList<Double> yval2;
  float pts2[];
  public ArrayList<Double> yval3;
  float pts3[];
  float x1t,y1t,x2t,y2t;
  double incx,incy;
  int posx,posy;

 /** Crea la vista a partir de los valores iniciales para las funciones, intervalos y modo */
  public DrawView(Context cont,String func,String func2,String func3,double x1i,double x2i,double y1i,double y2i,int angle,boolean black,boolean pMCPLmode)
  { super(cont);
    blackbg=black;
    context=cont;
    funcname=func;
    funcname2=func2;
    funcname3=func3;
    x1=x1i;x2=x2i;y1=y1i;y2=y2i;
    MCPLmode=pMCPLmode;
	dispwidth = getResources().getDisplayMetrics().widthPixels;
	dispheight = getResources().getDisplayMetrics().heightPixels;
    // Integer division happens before conversion; 1080+1920 gives radio 75.
    radio=(dispheight+dispwidth)/40;
    movrate=(dispheight+dispwidth)/100;
    f1=!funcname.equals("");
    f2=!funcname2.equals("");
    f3=!funcname3.equals("");
    listaF=new FuncList(context);
    try {listaF.loadFuncs();} catch (IOException e) {}
    listaF.setAngle(angle); // funciones por defecto definidas
    listaV=new VarFuncList(context);
    try {listaV.loadVars();} catch (IOException e) {} //variables globales por defecto definidas
    listaL=new ListLocals(); listaL2=new ListLocals(); //variables locales
    status=new PantStatus(null,context,0,false); status.notation=1; status.decimals=2; status.standard=false; //estado por defecto
    // Comprobar si se usa f(x) en la definicion de la funcion
    c1=false; c2=false; c3=false;
    xval=new ArrayList<Double>();
    if(f1)
    { yval=new ArrayList<Double>();
      // drawLines takes 4 floats per segment; scaley writes 2 floats for the first and last pixel
      // and 4 for each inner one, so width 5 gives 2+3*4+2 = 16 floats, 4 segments.
      pts=new float[(dispwidth-2)*4+4]; //coordenadas de los puntos de la primera funcion
      listaF.searchFun(funcname,false);
      if(listaF.valueFunFormula().startsWith("!")) { c1=true; }
    }
    if(f2)
    { yval2=new ArrayList<Double>();
      pts2=new float[(dispwidth-2)*4+4];
      listaF.searchFun(funcname2,false);
      if(listaF.valueFunFormula().startsWith("!")) { c2=true; }
    }
    if(f3)
    { yval3=new ArrayList<Double>();
      pts3=new float[(dispwidth-2)*4+4];
      listaF.searchFun(funcname3,false);
      if(listaF.valueFunFormula().startsWith("!")) { c3=true; }
    }
    // Range covered by one pixel; x1=-10, x2=10, width 1000 gives 0.02.
    incx=(x2-x1)/dispwidth;
    incy=(y2-y1)/dispheight;
  }
  
  /** Valor en y de la funcion fname en el punto item*/
  public Double fvalue(String fname, int item)
  { Double yf=0.0;
    // A name matching none of the three functions yields 0.0.
    if(fname.equals(funcname)) { yf=yval.get(item); }
    else if(fname.equals(funcname2)) { yf=yval2.get(item); }
    else if(fname.equals(funcname3)) { yf=yval3.get(item); }
    return yf;
  }

/** calcula los valores de las funciones para el rango de valores del eje X pixel a pixel
  * modo:  0 inicial o total
  * 1 desplazamiento a la izquierda
  * -1 desplazamiento a la derecha 
  */
  public void compute(int mode)
  { int start=0,end=dispwidth;
    double x;
    ArrayList<String> nvars=new ArrayList<String>();
    ArrayList<String> mcounter=new ArrayList<String>();
    Evaluador evalua;
    if(mode==0)
    { start=0;end=dispwidth;
      xval.clear();
      if(f1) { yval.clear(); }
      if(f2) { yval2.clear(); }
      if(f3) { yval3.clear(); }
    }
    else if(mode==1)
    { start=0; end=movrate;
      // Panning left drops the last movrate samples, and the loop below inserts movrate fresh ones
      // at indices 0 to movrate-1, so each list keeps dispwidth entries.
      for(int p=dispwidth-movrate;p<dispwidth;p++)
      { xval.remove(xval.size()-1);
        if(f1) { yval.remove(yval.size()-1); }
        if(f2) { yval2.remove(yval2.size()-1); }
        if(f3) { yval3.remove(yval3.size()-1); }
      }
    }
    else if(mode==-1)
    { start=dispwidth-movrate; end=dispwidth;
      for(int p=0;p<movrate;p++)
      { xval.remove(0);
        if(f1) { yval.remove(0); }
        if(f2) { yval2.remove(0); }
        if(f3) { yval3.remove(0); }
      }
    }
    x=x1;
    // Panning right drops the first movrate samples and appends new ones, starting from the x of
    // pixel dispwidth-movrate in the already shifted range.
    if(mode==-1) { x=x1+incx*(dispwidth-movrate); }
    String arg;
    String resultado;
    int p;
    for(int ix=start;ix<end;ix++)
    { arg=String.valueOf(x);
      // Double.toString gives text such as "1.0E-4" for small or large x; its "E" is swapped for
      // "Ê" before the text reaches Evaluador.
      p=arg.indexOf("E"); if(p!=-1) { arg=arg.substring(0,p)+"Ê"+arg.substring(p+1); } //corregir formato
      if(mode==1) { xval.add(ix,x); } else { xval.add(x); }
      if(f1)
      { String expr=funcname;
        // A stored formula starting with "!" is evaluated by name alone, with no (x) argument
        // appended.
        if(!c1) expr+="("+arg+")";
        evalua=new Evaluador(expr,listaV,listaF,false,0,0,context,listaL,listaL2,MCPLmode,false);
        nvars.clear();
        mcounter.clear();
        resultado=evalua.Evalue(nvars,mcounter,true);
        double y=0.0;
        // Unparsable results plot as 0.0, so yval stays index-aligned with xval.
        try {y=Double.valueOf(resultado);} catch (NumberFormatException e) {}
        if(mode==1) { yval.add(ix,y); } else { yval.add(y); }
      }
      if(f2)
      { String expr=funcname2;
        if(!c2) expr+="("+arg+")";
        evalua=new Evaluador(expr,listaV,listaF,false,0,0,context,listaL,listaL2,MCPLmode,false);
        nvars.clear();
        mcounter.clear();
        resultado=evalua.Evalue(nvars,mcounter,true);
        double y=0.0;
        try {y=Double.valueOf(resultado);} catch (NumberFormatException e) {}
        if(mode==1) { yval2.add(ix,y);} else { yval2.add(y); }
      }
      if(f3)
      { String expr=funcname3;
        if(!c3) expr+="("+arg+")";
        evalua=new Evaluador(expr,listaV,listaF,false,0,0,context,listaL,listaL2,MCPLmode,false);
        nvars.clear();
        mcounter.clear();
        resultado=evalua.Evalue(nvars,mcounter,true);
        double y=0.0;
        try {y=Double.valueOf(resultado);} catch (NumberFormatException e) {}
        if(mode==1) { yval3.add(ix,y); } else { yval3.add(y); }
      }
      x=x+incx;
    }
  }

  /** calcula la escala en Y de los puntos
    * pts: puntos a escalar
    * yval: valores no escalados de Y de los puntos
    * devuelve cuántos valores de pts quedan para drawLines
    */
  int scaley(float pts[],ArrayList<Double> yval)
  { double y;
    int inc=0; 
    for(int ii=0;ii<dispwidth;ii++)
    { pts[inc++]=ii;
      y=yval.get(ii);
      // Maps y2 to the top edge (0) and y1 to the bottom (dispheight).
      pts[inc++]=(float)(dispheight*(1-(y-y1)/(y2-y1)));
      // Inner points are written twice, so each one ends one segment and starts the next.
      if(ii>0 && ii<dispwidth-1) //paso de un punto intermedio
      { pts[inc++]=ii;
        pts[inc++]=(float)(dispheight*(1-(y-y1)/(y2-y1)));
      }
    }
    // Segments with an end where the function has no finite value (NaN, ±Infinity) are left out
    // and the others moved down, so the curve is drawn wherever it has one.
    int n=0;
    for(int s=0;s<inc;s+=4)
    { if(Math.abs(pts[s+1])<=Float.MAX_VALUE && Math.abs(pts[s+3])<=Float.MAX_VALUE)
      { System.arraycopy(pts,s,pts,n,4); n+=4; }
    }
    return n;
  }

  /** calcula dónde dibujar los ejes */
  void ejes()
  { if(x2<=0) { posx=dispwidth-1; }
    else if(x1>=0) { posx=0; }
    else { posx=(int)(dispwidth*(-x1/(x2-x1))); }
    // Axes outside the range are pinned to the nearest edge; e.g. x1=-2, x2=6, width 800 gives
    // posx=800*2/8=200.
    if(y2<=0) { posy=0; }
    else if(y1>=0) { posy=dispheight-1; }
    else { posy=(int)(dispheight-dispheight*(-y1/(y2-y1))); }
  }

  /** pinta la pantalla */
  @Override
  public void onDraw(Canvas canvas)
  { dispheight=canvas.getHeight();
    // Hit boxes in onTouchEvent use the same radio and dispheight, so they stay on the drawn
    // circles.
    radio=(dispheight+dispwidth)/40;
    // ejes
    ejes();
    // dibujar funciones
    paint.setStrokeWidth(3);
    // Curves are drawn before the axes, so the axes stay on top.
    if(f1) { paint.setColor(Color.BLUE); canvas.drawLines(pts,0,scaley(pts,yval),paint); }
    if(f2) { paint.setColor(Color.RED); canvas.drawLines(pts2,0,scaley(pts2,yval2),paint); }
    if(f3) { paint.setColor(Color.GREEN); canvas.drawLines(pts3,0,scaley(pts3,yval3),paint); }
    if(blackbg) { paint.setColor(Color.WHITE); } else { paint.setColor(Color.BLACK); }
    paint.setStrokeWidth(2);
    canvas.drawLine(posx,0,posx,dispheight,paint);
    canvas.drawLine(0,posy,dispwidth,posy,paint);
    // donut arriba izda
    paint.setStyle(Paint.Style.STROKE);
    canvas.drawCircle(radio*2,radio*2,radio,paint);
    canvas.drawLine(radio,2*radio,3*radio,2*radio,paint);
    canvas.drawLine(2*radio,3*radio,2*radio,radio,paint);
    // donut abajo izda
    canvas.drawCircle(radio*2,radio*6,radio,paint);
    canvas.drawLine(radio,6*radio,3*radio,6*radio,paint);
    // donut abajo dcha
    canvas.drawCircle(dispwidth-radio*2,dispheight-radio*2,radio,paint);
    canvas.drawLine(dispwidth-radio*3,dispheight-radio*2,dispwidth-radio,dispheight-radio*2,paint);
    canvas.drawLine(dispwidth-radio*2,dispheight-radio*3,dispwidth-radio*2,dispheight-radio,paint);
    // donut abajo dcha2
    canvas.drawCircle(dispwidth-radio*6,dispheight-radio*2,radio,paint);
    canvas.drawLine(dispwidth-7*radio,dispheight-radio*2,dispwidth-5*radio,dispheight-radio*2,paint);
    // numeros eje y
    float ts=radio*0.8f;
    String sdisplay;
    paint.setTextSize(ts);
    paint.setTextAlign(Align.LEFT);
    paint.setStyle(Paint.Style.FILL);
    sdisplay=Double.toString(y2);
    canvas.drawText(status.notation(sdisplay),0,ts,paint);
    sdisplay=Double.toString(y1);
    // Raised by two text heights so it does not overlap the x labels on the bottom edge.
    canvas.drawText(status.notation(sdisplay),0,dispheight-2*ts,paint);
    // numeros eje x
    sdisplay=Double.toString(x1);
    canvas.drawText(status.notation(sdisplay),0,dispheight,paint);
    paint.setTextAlign(Align.RIGHT);
    sdisplay=Double.toString(x2);
    canvas.drawText(status.notation(sdisplay),dispwidth,dispheight,paint);
  }

  /** mover el grafico con el dedo */
  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent touchevent)
  { double m;
    double h;
	switch(touchevent.getAction())
    { case MotionEvent.ACTION_DOWN:
	    x1t=touchevent.getX(); y1t=touchevent.getY();
	    mode=0;
	    // Each button reacts to a square of side 2*radio around its circle's centre.
	    if(Math.abs(x1t-radio*2)<radio && Math.abs(y1t-radio*2)<radio) { mode=1; } // zoom y in
	    else if(Math.abs(x1t-radio*2)<radio && Math.abs(y1t-6*radio)<radio) { mode=2; } // zoom y out
	    else if(Math.abs(x1t-dispwidth+radio*2)<radio && Math.abs(y1t-dispheight+radio*2)<radio) { mode=3; } // zoom x in
	    else if(Math.abs(x1t-dispwidth+6*radio)<radio && Math.abs(y1t-dispheight+radio*2)<radio) { mode=4; } // zoom x out
	    break;
	  case MotionEvent.ACTION_MOVE:
		if(mode==0)
		{ x2t=touchevent.getX(); y2t= touchevent.getY();
		  if(x1t+movrate<x2t) // desplazar a la izda.
		  { x1=x1-movrate*incx; x2=x2-movrate*incx;
		    compute(1); invalidate();
		    // The reference point follows the finger, so each movrate of drag moves the view by
		    // one step.
		    x1t=x2t;
		  }
		  if(x1t>x2t+movrate) // desplazar a la dcha.
		  { x1=x1+movrate*incx; x2=x2+movrate*incx;
		    compute(-1); invalidate();
		    x1t=x2t;
		  }
		  // Vertical panning needs no recompute, since only scaley uses y1 and y2.
		  if(y1t+movrate<y2t) // desplazar hacia arriba
		  { y1=y1+movrate*incy; y2=y2+movrate*incy;
		    invalidate();
		    y1t=y2t;
		  }
		  if(y1t>y2t+movrate) // desplazar hacia abajo
		  { y1=y1-movrate*incy; y2=y2-movrate*incy;
		    invalidate();
		    y1t=y2t;
		  }
		}
		break;
	  case MotionEvent.ACTION_UP:
		if(mode==1) //zoom y in
		{ m=(y2-y1)/2+y1;
		  // Zooms about the centre; y1=-10, y2=10 becomes about -9.09 to 9.09.
		  h=(y2-y1)/2/1.1;
		  y2=m+h; y1=m-h;
		  incy=(y2-y1)/dispheight;
		  invalidate();
		}
		else if(mode==2) //zoom y out
		{ m=(y2-y1)/2+y1;
		  h=(y2-y1)/2*1.1;
		  y2=m+h; y1=m-h;
		  incy=(y2-y1)/dispheight;
		  invalidate();
	    }
		else if(mode==3) //zoom x in
		{ m=(x2-x1)/2+x1;
		  h=(x2-x1)/2/1.2;
		  x2=m+h; x1=m-h;
		  incx=(x2-x1)/dispwidth;
		  // x samples depend on x1 and incx, so every column must be evaluated again.
		  compute(0);
		  invalidate();
	    }
		else if(mode==4) //zoom x out
		{ m=(x2-x1)/2+x1;
		  h=(x2-x1)/2*1.2;
		  x2=m+h; x1=m-h;
		  incx=(x2-x1)/dispwidth;
		  compute(0);
		  invalidate();
	    }
		break;
	}
	return true;
  }
}
