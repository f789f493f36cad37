/*
 * Plots a list of programmed moves and turns as a path on a transparent SurfaceView, then replays
 * it by animating a car bitmap while each order goes out through the serial-port controller.
 * setLine turns the orders not yet executed into canvas points (order2point and getNextPoint),
 * shortening any move that would leave a square region around the view centre. startToMove then
 * calls doNextAction, and each animation callback and each public orderFinish or onObstacleHappen
 * call re-enters it to advance one order. Drawing runs on a thread posted through ThreadUtils:
 * run() repeats onDrawing while isDraw holds, and isOnceDraw ends the loop after a single frame.
 * The geometry is only set once surfaceCreated has run initData, so coefficient and the bounds are
 * zero before that.
 */
package com.evrenor.evrenor.mooncar.customView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.evrenor.evrenor.R;
import com.evrenor.evrenor.mooncar.MainActivity_MoonCar;
import com.evrenor.evrenor.mooncar.controller.MastStateControl;
import com.evrenor.evrenor.mooncar.controller.SerialPortOrderController;
import com.evrenor.evrenor.mooncar.controller.moonCar.CarAnimaEvent;
import com.evrenor.evrenor.mooncar.controller.moonCar.MoonCarObject;
import com.evrenor.evrenor.mooncar.pojo.PointPojo;
import com.evrenor.evrenor.mooncar.pojo.ProgrammingPojo;
import com.evrenor.evrenor.tools.PicUtils;
import com.evrenor.evrenor.tools.SystemUtils.ThreadUtils;
import com.evrenor.evrenor.tools.ToastUtils;

import java.util.ArrayList;

public class LineSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private Context mContext;
    private SurfaceHolder surfaceHolder;
    private Canvas canvas;

    private float vWidth; // 画布宽
    private float vHeight;// 画布高

    /**
     * Keeps run() looping. It is cleared by onDrawing after a one-shot frame, on pause, when the
     * surface is lost and when a run ends.
     */
    private boolean isDraw = false;
    /**
     * True for a single-frame draw. startToMove clears it so frames keep coming while the car
     * animates.
     */
    private boolean isOnceDraw = true;
    /**
     * Set from startToMove until the list ends, an obstacle or clean stop ends the run, or a
     * clear. setLine and startToMove are ignored while it is set.
     */
    private boolean isMoveCar = false;
    /**
     * Normally true. setDrawClear sets it false for exactly one frame, in which drawLine skips the
     * path and drawClear resets the car; the finally block in onDrawing restores it.
     */
    private boolean isClearLineOnly = true;
    private boolean isInit = false;

    /**
     * Canvas pixels per order distance unit, computed as vHeight / (screenPart + screenBorder).
     */
    private float coefficient; // 移动系数

    private CarAnimaEvent carAnimaEvent;
    private SerialPortOrderController spoController;
    /**
     * getNextPoint reads pointList only to find the last computed position. carPointList holds the
     * same point objects; drawLine draws it and the move animation consumes it from index 1.
     */
    private ArrayList<PointPojo> pointList = new ArrayList<PointPojo>(); // 这个点代表于画布中的对应实际位置
    private ArrayList<PointPojo> carPointList = new ArrayList<PointPojo>(); // 这个点代表于画布中的对应实际位置
    private ArrayList<ProgrammingPojo> orderList = new ArrayList<ProgrammingPojo>(); // 这个list代表于编程界面中的所有命令
    private PointPojo centerPoint; // 轨迹图的中心点，默认画布的中心
    private float maxX; // 设定的实际界限内的边界
    private float minX; // 设定的实际界限内的边界
    private float maxY; // 设定的实际界限内的边界
    private float minY; // 设定的实际界限内的边界

    // 画布相关设定
    private Bitmap carBit;// 小车图片
    private Bitmap lineArrowBit;// 编程点的方向箭头
    private MoonCarObject car;
    private Paint linePaint;
    private Paint carPaint;
    private Path mPath;

    private int lineDegree; // 当前画图点的角度

    private final int handler_toast_flag = 0;
    private boolean isObstacleStop = false; // 指示障碍物停止是否已触发
    private boolean isCleanCurrentOrder = false; // 指示障碍物停止是否手动停止
    private boolean isSyncMast = false; // 指示非法命令是否已发送同步桅杆姿态，再进入循环
    private boolean hasAnimaFinish = false; // 指示动画是否已经执行完毕
    
    /**
     * The plot area spans screenPart (400) units plus a screenBorder of 40 units vertically. A
     * view 880 px tall therefore gets coefficient 880 / 440 = 2.
     */
    private float screenPart  = 400.0f; // 赋予预览图可视范围基准值
    private float screenBorder = (float) (screenPart * 0.1); // 赋予预览图可视范围边界值

	/**
	 * Messages whose what is handler_toast_flag carry the toast text in obj. The no-argument
	 * Handler binds to the Looper of the thread that builds the view.
	 */
	public Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case handler_toast_flag:
				Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Sets up the holder callback, the paints and the bitmaps only. The view's width and height
	 * are read later, in initData, once the surface exists.
	 */
	private void initView(Context mContext) {
        this.mContext = mContext;

        // 初始化画布
        surfaceHolder = this.getHolder();
        surfaceHolder.addCallback(this);

		spoController = new SerialPortOrderController();

		// 这里就是让canvas背景透明显示出下层的view
		setZOrderOnTop(true);
		getHolder().setFormat(PixelFormat.TRANSPARENT);

		linePaint = new Paint(Paint.DITHER_FLAG);

        // 初始化线条设定
		linePaint.setAntiAlias(true);                       // 是否抗锯齿（平滑）
        linePaint.setStyle(Paint.Style.STROKE);             // 中空的HOLLOW
        linePaint.setStrokeCap(Paint.Cap.ROUND);            // 当画笔宽度实在太宽的时候，转角处就会出现一定的问题，而Paint的StrokeCap 和StrokeJoin就对这种情况进行了改善。
        linePaint.setStrokeJoin(Paint.Join.ROUND);          // 当画笔宽度实在太宽的时候，转角处就会出现一定的问题，而Paint的StrokeCap 和StrokeJoin就对这种情况进行了改善。
        linePaint.setColor(Color.RED);                      // 画笔颜色
        linePaint.setStrokeWidth(5);                               // 设置画笔的宽度

        // 小车运动设定
		carPaint = new Paint(Paint.DITHER_FLAG);
        carPaint.setAntiAlias(true);

		mPath = new Path();

		carBit = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.control_05_0110_robot);

		car = new MoonCarObject();

		lineArrowBit = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.mooncar_line_arrow);

	}

    private void initData() {

        // Read on the first surfaceCreated and never again, so later size changes keep the first
        // geometry.
        vWidth = this.getWidth(); // 纯图宽
        vHeight = this.getHeight();// 纯图高

        // 移动系数
        coefficient = vHeight / (screenPart + screenBorder);

        System.out.println("screenPart : "+screenPart );
        System.out.println("screenBorder : "+screenBorder );
        System.out.println("vHeight 1: "+vHeight/(screenPart + screenBorder) );
        System.out.println("vHeight 2: "+vHeight/(110) );

        centerPoint = new PointPojo(vWidth / 2f, vHeight / 2f);

        car.currentPoint = new PointPojo(centerPoint.x, centerPoint.y);// 初始化点为中心点
        car.centerPoint = centerPoint;

        // The bounds lie screenPart/2 = 200 units from the centre on both axes. With coefficient 2
        // and centre (500, 440), x stays in [100, 900] and y in [40, 840].
        maxX = centerPoint.x + coefficient * (screenPart / 2f);
        minX = centerPoint.x - coefficient * (screenPart / 2f);
        maxY = centerPoint.y + coefficient * (screenPart / 2f);
        minY = centerPoint.y - coefficient * (screenPart / 2f);
        System.out.println("轨迹图宽高：" + vWidth + " ："
                + vHeight);
        System.out.println("轨迹中心点，x：" + centerPoint.x
                + ", y：" + centerPoint.y);
        System.out.println("轨迹移动系数：" + coefficient);
        System.out.println("maxX：" + maxX);
        System.out.println("minX：" + minX);
        System.out.println("maxY：" + maxY);
        System.out.println("minY：" + minY);

        // The bitmaps are rescaled from their resources with 0.05 and 0.15 of screenPart (20 and
        // 60 units) times coefficient as the size argument. Because initData runs only once, they
        // are not rescaled again.
        lineArrowBit = PicUtils.scaleBit(lineArrowBit, true, (float) (screenPart * 0.05 * coefficient));
        carBit = PicUtils.scaleBit(carBit, true, (float) (screenPart * 0.15 * coefficient));

    }

	/*******************************************************************************
	 * 描述:onDraw
	 *****************************************************************************/
	private void onDrawing() {
		// One frame: wipe, path, car, post. The finally block also runs on the early return, so
		// clear frames and one-shot frames still reset their flags.
		try {
			// 获得canvas对象
			canvas = surfaceHolder.lockCanvas();
			// No canvas while the surface does not exist. Drawing stops; surfaceChanged draws again.
			if (canvas == null) {
				isDraw = false;
				return;
			}
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

			// 清除画布
			drawClear();

			// 画线
			drawLine();

			// 画车
			drawCar();
		} finally {
			if (canvas != null) {
				// 释放canvas对象并提交画布
				surfaceHolder.unlockCanvasAndPost(canvas);
			}

			// Restores normal drawing after the single clear frame that setDrawClear requested.
			if (!isClearLineOnly) {
				isClearLineOnly = true;
			}
			// Ends the loop in run() after this frame for one-shot draws.
			if (isOnceDraw) {
				isDraw = false;
			}

		}
	}

	/**
	 * Rebuilds the whole path from carPointList each frame, since drawClear gave mPath a fresh
	 * Path. Skipped during a clear frame.
	 */
	private synchronized void drawLine() {
		if (!isClearLineOnly) return;

		// 直接确认一个后画
		if (pointList != null && !pointList.isEmpty()) {
			PointPojo linePoint = null;
			for (PointPojo pojo : carPointList) {
				if (linePoint != null) {
					mPath.lineTo(pojo.x, pojo.y);
				}
				// lineTo draws from the previous point, then moveTo starts a new contour here, so
				// the path is a chain of two-point segments that meet at the points.
				mPath.moveTo(pojo.x, pojo.y);
				linePoint = pojo;
			}
			canvas.drawPath(mPath, linePaint);

			// 接着在线条末端画一个方向箭头
			PointPojo endPoint = carPointList.get(carPointList.size() - 1);
			// The arrow sits at the last planned point, turned by the final heading from
			// order2point. canvas.rotate turns clockwise for positive angles, so lineDegree 90
			// gives -(90 - 180) = 90 degrees, and lineDegree 180 leaves the bitmap unrotated.
			int endDegree = lineDegree - 180;
			//旋转画布来画方向
			canvas.save();
			canvas.rotate(-endDegree, endPoint.x, endPoint.y);
			canvas.drawBitmap(lineArrowBit, endPoint.x
					- lineArrowBit.getWidth() / 2, endPoint.y
					- lineArrowBit.getHeight() / 2, carPaint);
			canvas.restore();
		}
	}

	private void drawCar() {
		//旋转画布来画车
		canvas.save();
		// Turns the canvas about the car's own centre by its current heading, negated as for the
		// arrow, and draws the bitmap centred on currentPoint.
		canvas.rotate(-car.currentNeedDegree, car.currentPoint.x, car.currentPoint.y);
		canvas.drawBitmap(carBit, car.currentPoint.x - carBit.getWidth() / 2,
                car.currentPoint.y - carBit.getHeight() / 2, carPaint);
		canvas.restore();
	}

	private void drawClear() {
        linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR)); // 只清除要绘制的那块cavas，不影响其他ui
        canvas.drawPaint(linePaint);
		linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC)); // 重置取消
		// A fresh Path each frame, so drawLine never adds to the contours of the previous frame.
		mPath = new Path();

		// In the clear frame the car also goes back to its start; setDrawClear already reset it
		// once before posting.
		if (!isClearLineOnly) {
			car.resetCar();
		}
	}

    /**
     * doNextAction calls this listener each time an order completes, with no null check, so it
     * must be set before startToMove.
     */
    public void setOrderAnimaFinishEvent(CarAnimaEvent carAnimaEvent){
        this.carAnimaEvent = carAnimaEvent;
    }

	public MoonCarObject.animaState getMovingState(){
		return car.currentState;
	}

	/***************************************************
	 * 方法名：currentDrawOnce
	 * 功能：直接执行画,只执行一次
	 **********************************************************/
	public void currentDrawOnce() {
		isDraw = true;
		isOnceDraw = true;
		ThreadUtils.post(this);
	}

	/**
	 * Stays true during a run even between animations, for example while waiting for the
	 * controller to report that an order finished.
	 */
	public boolean carIsMoving() {
		return isMoveCar || car.currentState != MoonCarObject.animaState.notStart;
	}

	public void pauseOrResumeAnima() {
        System.out.println("当前状态 car："+car.currentState);
        System.out.println("当前状态：SerialPortOrderController: "+SerialPortOrderController.getOrderState());

		// Pause and resume follow the serial controller's state, not the animation. Running sends
		// stop and pauses the car; stopped restarts the draw loop, sends continue and resumes; any
		// other state does nothing.
		if (SerialPortOrderController.getOrderState() == SerialPortOrderController.order_state_running_time) {
			isDraw = false;
			spoController.sendOtherOrder(SerialPortOrderController.order_type_stop_to_run);

			car.animaControl(MoonCarObject.animaState.onPause);
		} else if (SerialPortOrderController.getOrderState() == SerialPortOrderController.order_state_stop_time) {
			isDraw = true;
			ThreadUtils.post(this);
			spoController.sendOtherOrder(SerialPortOrderController.order_type_continue_to_run);

			car.animaControl(MoonCarObject.animaState.onStart);
		}
	}

	/***************************************************
	 * 方法名：pauseAndStopOrder
	 * 功能：暂停
	 **********************************************************/
	public void pauseAndStopOrder() {
		// Marks the controller stopped without sending a stop order, so a later pauseOrResumeAnima
		// takes its resume branch.
		isDraw = false;
		changeToStopState();
	}

	/***************************************************
	 * 方法描述：测试继续用
	 **********************************************************/
	public void testContinue(){
		// Sets the stopped state and then sends continue, whatever the current state is.
		spoController.changeOrderState(SerialPortOrderController.order_state_stop_time);
		spoController.sendOtherOrder(SerialPortOrderController.order_type_continue_to_run);
	}

	/***************************************************
	 * 方法名：setLine
	 * 功能：画线
	 **********************************************************/
	public void setLine(ArrayList<ProgrammingPojo> list) {
		// Ignored during a run. The list is kept by reference, so boundary clamping in
		// getNextPoint rewrites the caller's orders. isOnceDraw is left as it is, which after a
		// clear or a finished run makes this a single frame.
		if (isMoveCar)
			return;

		isDraw = true;
		orderList = list;
		pointList = new ArrayList<PointPojo>();
		carPointList = new ArrayList<PointPojo>();
		order2point();

		// 执行一次
		ThreadUtils.post(this);
	}

	/***************************************************
	 * 方法名：setDrawClear
	 * 功能：画布清除
	 **********************************************************/
	public void setDrawClear() {
		// A clear is refused only while the car animates inside a run. Between animations it goes
		// ahead and also clears isMoveCar.
		if(isMoveCar && car.currentState == MoonCarObject.animaState.onStart){
			return;
		}
		isClearLineOnly = false;
		isDraw = true;
		isOnceDraw = true;

		isMoveCar = false;

        // 清除画布内容
        pointList.clear();
        carPointList.clear();

		// car归零
		car.resetCar();

		// 执行一次
		ThreadUtils.post(this);
	}

	/***************************************************
	 * 方法名：startToMove
	 * 功能：执行线条动画
	 **********************************************************/
	public void startToMove() {
		if (isMoveCar)
			return;

		isMoveCar = true;
		isDraw = true;
		// With isOnceDraw false, the draw loop keeps redrawing until doOrderAnimaFinishEvent or a
		// pause clears isDraw.
		isOnceDraw = false;
		ThreadUtils.post(this);

		System.out.println("点的列表：" + carPointList.size());

		// Starts the first order; each later order is started from a finish callback or from
		// orderFinish.
		doNextAction();
	}

	public void orderFinish() {
		orderFinish(true);
	}

    private void finishAnima(){
        car.animaControl(MoonCarObject.animaState.notStart);
        isMoveCar = false;
    }

	public void orderFinish(boolean isNormalFinish) {
		// The animation is ended while the order state is still running, so the doNextAction of
		// its finish callback waits and the call below decides whether the run goes on.
        finishAnima();

		// 状态恢复默认
		spoController.changeOrderState(SerialPortOrderController.order_state_free_time);

		// An abnormal finish ends the run at the next doNextAction without the obstacle toast, as
		// sendClearOrder does.
		if (!isNormalFinish) {
			isObstacleStop = true;
			isCleanCurrentOrder = true;
		}

		doNextAction();
	}

    public void resetOrderId(){
        spoController.resetOrderId();

        // 状态恢复默认
        spoController.changeOrderState(SerialPortOrderController.order_state_free_time);
    }

	public void sendStopOrder() {
		spoController.sendOtherOrder(SerialPortOrderController.order_type_stop_to_run);
	}

	public void changeToStopState() {
		spoController.changeOrderState(SerialPortOrderController.order_state_stop_time);
	}

	public void turnRight360Order() {
		spoController.sendOtherOrder(SerialPortOrderController.order_type_turn_right_360);
	}

	public void sendClearOrder() {
		spoController.sendOtherOrder(SerialPortOrderController.order_type_clean_order);

		// With both flags set, the next doNextAction ends the run, and because isCleanCurrentOrder
		// is set it shows no obstacle toast.
		isObstacleStop = true;
		isCleanCurrentOrder = true;
	}

	public void onObstacleHappen() {
		// Only an animating car is stopped and flagged here. Otherwise orderFinish just frees the
		// controller, and the run goes on unless a flag was already set.
		if(car.currentState == MoonCarObject.animaState.onStart){
			isObstacleStop = true;
			finishAnima();
		}

		orderFinish();
	}

	public void cancelObstacleStop() {
		if(isObstacleStop){
			isObstacleStop = false;
		}
	}

    private void doNextAction(){
        // Advances only when the car is idle and the controller is free, so both the animation end
        // and the serial finish must have happened. Whichever comes first returns here doing
        // nothing.
        if (car.currentState == MoonCarObject.animaState.notStart
                && SerialPortOrderController.getOrderState() == SerialPortOrderController.order_state_free_time) {

            System.out.println("debug 命令执行，列表长度："+orderList.size());
            System.out.println("debug 命令执行，动画结束了吗？hasAnimaFinish："+hasAnimaFinish);
            System.out.println("debug 命令执行，更新前的 当前选中值："+ MainActivity_MoonCar.currentExecuteItemPosition);


            // The previous step has finished, so the index moves onto that order and marks it
            // executed. The index points at the last executed order: for a fresh list it must be
            // -1 so that index 0 runs first.
            if(hasAnimaFinish){
                System.out.println("debug 命令执行，更新前的 最后一个是否已执行："+orderList.get(orderList.size() - 1).isExecute());

                MainActivity_MoonCar.currentExecuteItemPosition++;
                orderList.get(MainActivity_MoonCar.currentExecuteItemPosition).doExecuted();

                System.out.println("debug 命令执行，更新后的 最后一个是否已执行："+orderList.get(orderList.size() - 1).isExecute());
                carAnimaEvent.animaFinish();
                hasAnimaFinish = false;
            }

            // A stop request ends the run before any further order is sent.
            if(isObstacleStop){
                doOrderAnimaFinishEvent();
                isObstacleStop = false;
                if(isCleanCurrentOrder){
                    isCleanCurrentOrder = false;
                }else{
                    ToastUtils.sendMsg(mhandler, handler_toast_flag, "前方发现障碍物，请移除障碍物后再进行操作");
                }

                return;
            }

            // After an order that illegalCheckOrder flagged, the mast state is synced before the
            // next order.
            if(isSyncMast){
                MastStateControl.syncState();

                isSyncMast = false;
            }

            System.out.println("debug 命令执行，当前选中："+ MainActivity_MoonCar.currentExecuteItemPosition);
            if(!orderList.isEmpty())
                System.out.println("debug 命令执行，最后一个是否已执行："+orderList.get(orderList.size() - 1).isExecute());

            // The run continues while the last order is unexecuted. Orders run in list order, so
            // that order is the last one still pending.
            if(orderList.size() >= 1 && !orderList.get(orderList.size() - 1).isExecute()){
                // 当没执行完时执行

                ProgrammingPojo order = orderList.get(MainActivity_MoonCar.currentExecuteItemPosition+1);
                System.out.println("debug 命令执行，当前命令名称："+order.getActionText());
                System.out.println("debug 命令执行，当前命令类型："+order.getActionType());
                System.out.println("debug 命令执行，当前命令数值："+order.getActionVal());

                switch (order.getActionType()){
                    // Moves head for carPointList index 1, the next planned point. The callback
                    // removes that point, so the next move again finds its target at index 1.
                    case 0: // 前进
                    case 1: // 后退
                        // 先发第一个要走的点
                        car.moveToPoint(carPointList.get(1), order.getActionVal(), new CarAnimaEvent() {
                            @Override
                            public void animaFinish() {
                                // Under the view's lock, since drawLine walks this list on the draw thread.
                                synchronized (LineSurfaceView.this) { carPointList.remove(1); }
                                hasAnimaFinish = true;
                                doNextAction();
                            }
                        });
                        break;
                    // Turns only animate the heading and use no point, matching order2point, which
                    // adds no point for a turn.
                    case 2: // 左转
                        car.carRotate(order.getActionVal(), false, new CarAnimaEvent() {
                            @Override
                            public void animaFinish() {
                                hasAnimaFinish = true;
                                System.out.println(
                                        "debug 命令执行，触发 view 动画结束，hasAnimaFinish："+hasAnimaFinish);
                                doNextAction();
                            }
                        });
                        break;
                    case 3: // 右转
                        car.carRotate(order.getActionVal(), true, new CarAnimaEvent() {
                            @Override
                            public void animaFinish() {
                                hasAnimaFinish = true;
                                doNextAction();
                            }
                        });
                        break;
                    // Any other type has no car animation and counts as finished at once. If
                    // illegalCheckOrder returns false, nothing is sent and the recursive call
                    // moves on; if it returns true, the order is sent and the mast sync waits for
                    // the next pass.
                    default:
                        hasAnimaFinish = true;

                        // 同步是否合法
                        if(MastStateControl.illegalCheckOrder(order.getActionType(), order.getActionVal())){
                            // 非法则同步姿态
                            isSyncMast = true;
                        }else {
                            // 合法进入下一个循环
                            doNextAction();
                            return;
                        }

                        break;
                }

                // Sent after the animation starts, for moves, for turns and for orders that
                // illegalCheckOrder flagged.
                spoController.sendActionOrder(order.getActionType(), order.getActionVal());

            }else{
                // 当列表执行完时执行
                doOrderAnimaFinishEvent();
            }

        }
    }

    private void doOrderAnimaFinishEvent(){
        // Ends the run: the draw loop stops after its current frame, and setLine and startToMove
        // are accepted again.
        isOnceDraw = true;
        isDraw = false;
        isMoveCar = false;
        System.out.println("动画已执行完毕");

    }

    private void order2point(){
        // Both lists begin with the car's own current point object, so the plot starts where the
        // car stands.
        pointList.add(car.currentPoint);
        carPointList.add(car.currentPoint);

        lineDegree = car.currentDegree;

        for(int i = 0; i< orderList.size(); i++){
            ProgrammingPojo order = orderList.get(i);
            // Executed orders are skipped, so plotting after a partial run covers only what
            // remains. Types other than 0 to 3 add no point and leave the heading unchanged.
            if(!order.isExecute()){
				// 转向还是去点
				switch (order.getActionType()) {
					case 0: // 向前
						getNextPoint(lineDegree, order, i, true);
						break;
					case 1: // 向后
						getNextPoint(lineDegree, order, i, false);
						break;
					case 2: // 左转
						lineDegree = degreeCalculation(lineDegree, order.getActionVal(), false);
						break;
					case 3: // 右转
						lineDegree = degreeCalculation(lineDegree, order.getActionVal(), true);
						break;
				}
			}
		}


    }

    /**
     * Right turns subtract and left turns add: heading 0 turned right by 90 gives -90, which
     * normalises to 270.
     */
    public static int degreeCalculation(int standardDegree, int calculationDegree, boolean isRight){
        if(isRight){
            return checkDegree(standardDegree-calculationDegree);
        }else{
            return checkDegree(standardDegree+calculationDegree);
        }
    }

    private void getNextPoint(int degree, ProgrammingPojo order, int doTime, boolean isGo){
        int moveDis = order.getActionVal(); // 设定距离
        PointPojo calculationPoint = new PointPojo(0, 0);
        PointPojo lastPoint = pointList.get(pointList.size()-1); // 取最后一个点确认当前位置

		// Moving backwards uses the heading turned by 180. The offset is sin for x and cos for y,
		// so heading 0 moves down the screen and 90 moves right; 100 units at heading 90 with
		// coefficient 2 adds 200 px to x.
		if(!isGo) degree = degreeCalculation(degree, 180, true);
		System.out.println("degree : "+degree);

        // 算出第一二个画图点
        calculationPoint.x = (float) (lastPoint.x+moveDis*coefficient*Math.sin(degree*Math.PI/180));
        calculationPoint.y = (float) (lastPoint.y+moveDis*coefficient*Math.cos(degree*Math.PI/180));

        boolean isLine = false;
        boolean leftLine = false;
        boolean rightLine = false;
        boolean underLine = false;
        boolean topLine = false;
        // Records which bounds the raw point crosses. topLine means y is above maxY, which is the
        // lower edge on screen.
        if(calculationPoint.x > maxX){
            isLine = true;
            rightLine = true;
        }
        if(calculationPoint.x < minX){
            isLine = true;
            leftLine = true;
        }
        if(calculationPoint.y > maxY){
            isLine = true;
            topLine = true;
        }
        if(calculationPoint.y < minY){
            isLine = true;
            underLine = true;
        }

        if(isLine){

            // linex and liney are the full move's |dx| and |dy|. The crossing point on a bound
            // comes from similar triangles.
            float linex = getAbsLine(lastPoint.x, calculationPoint.x);
            float liney = getAbsLine(lastPoint.y, calculationPoint.y);

            float standardLine;
            float needLine;

            boolean isGetedPoint = false;

            float subLine;
            int changeNum = 0;
            // For an x bound, subLine = needLine·liney/linex is the y travel when x reaches the
            // bound, and the distance shrinks in the same ratio. From the centre at heading 90,
            // 300 units with coefficient 2 gives dx 600 with the bound 400 px away, so crossY
            // stays at the centre and changeNum = round(400 / (600 / 600) / 2) = 200.
            if(rightLine || leftLine){
                standardLine = rightLine ? maxX : minX;
                needLine = getAbsLine(standardLine, lastPoint.x);
                subLine = getOtherLine(linex, liney, needLine, true);
                float crossY = 0;
                if(calculationPoint.y - lastPoint.y > 0){
                    crossY = lastPoint.y + subLine;
                }else{
                    crossY = lastPoint.y - subLine;
                }

                // 检测回插点是否合法
                if(checkPointlegal(standardLine, crossY)){
                    // 算出临时距离并回插
                    changeNum = Math.round(getOtherLine(linex, order.getActionVal()*coefficient, needLine, true)/coefficient);

                    calculationPoint.x = standardLine;
                    calculationPoint.y = crossY;

                    isGetedPoint = true;
                }

            }

            // For a y bound, the x travel is needLine·linex/liney. This crossing is used only when
            // the x bound gave no point in range, and it is taken without a range check.
            if(topLine || underLine){
                standardLine = topLine ? maxY : minY;
                needLine = getAbsLine(standardLine, lastPoint.y);
                subLine = getOtherLine(linex, liney, needLine, false);

                float crossX = 0;
                if(calculationPoint.x - lastPoint.x > 0){
                    crossX = lastPoint.x + subLine;
                }else{
                    crossX = lastPoint.x - subLine;
                }

                // 横向边界未取到点时才按纵向边界回插
                if(!isGetedPoint){
                    changeNum = Math.round(getOtherLine(liney, order.getActionVal()*coefficient, needLine, true)/coefficient);

                    calculationPoint.x = crossX;
                    calculationPoint.y = standardLine;
                }
            }

            // The shortened distance is written back into the order, so the value later sent over
            // serial matches the plotted point.
            order.setActionVal(changeNum);

            ToastUtils.sendMsg(mhandler, handler_toast_flag, "已超出边界，自动修正为："+order.getActionVal());
        }

        pointList.add(calculationPoint);
        carPointList.add(calculationPoint);
    }

    private float getAbsLine(float a, float b){
        return Math.abs(a-b);
    }

    /**
     * Both branches scale selfLine by a ratio: true gives selfLine·subBaseline/baseline, false
     * gives selfLine·baseline/subBaseline. A zero divisor yields Infinity or NaN under float
     * rules.
     */
    private float getOtherLine(float baseline, float subBaseline, float selfLine, boolean getbaseline){
        if(getbaseline){
            return selfLine/(baseline/subBaseline);
        }else {
            return baseline/subBaseline*selfLine;
        }
    }

	/***************************************************
	 * 方法名：setCar
	 * 功能：小车虚拟运动
	 **********************************************************/
	private void setCar() {
		// Restarts the draw loop and keeps the current isOnceDraw.
		isDraw = true;
		// 执行一次
		ThreadUtils.post(this);
	}

	private boolean checkPointlegal(float x, float y){
		return x >= minX && x <= maxX && y >= minY && y <= maxY;
	}

	public boolean getIsInit(){
		return isInit;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Geometry is computed on the first surface only. getIsInit tells callers whether
		// coefficient and the bounds are set yet.
		if(!isInit){
			// 初始化数据
			initData();
			isInit = true;
		}
	}

	public void doResetOrderId(){
		System.out.println("触发重置id");
		SerialPortOrderController.isDoClean = true;
		spoController.sendOtherOrder(SerialPortOrderController.order_type_clean_order_id);
	}

	/**
	 * Redraws one frame each time the surface gets its size, which also restarts drawing after
	 * onDrawing stopped for lack of a canvas.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format,
			int width, int height) {
		// 执行一次
		currentDrawOnce();
	}

	@Override
	public void run() {
		// 开始绘图
		while (isDraw) {
			// Repeats frames while isDraw holds; a one-shot frame clears the flag inside
			// onDrawing.
			onDrawing();
		}
	}

	// 检查并重算角度
	public static int checkDegree(int degree) {
		// Brings the angle into 0 to 360 inclusive: -90 gives 270, 450 gives 90, and 360 stays
		// 360.
		while (degree < 0) {
			degree = degree + 360;
		}
		while (degree > 360) {
			degree = degree - 360;
		}
		return degree;
	}

	/**
	 * Stops the draw loop; surfaceChanged draws again when a surface returns.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// 关闭绘图
		isDraw = false;
	}

	/**
	 * Every constructor only runs initView.
	 */
	public LineSurfaceView(Context context) {
		super(context);
		initView(context);
	}

	public LineSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public LineSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

}
