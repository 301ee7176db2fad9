package com.valdalia.game.crazybitlees;

public class PathCB {

	private int max = 1000;									// макс точек траектории	
	private float[] X = new float[max];						// координата X траектории
	private float[] Y = new float[max]; 					// координата Y траектории
	public int count = 0;									// кол-во точек траектории
	
	public boolean isplay = false; 							// cтоит ли играть траекторию или крутить спрайт на месте
	public boolean ispath = false;							// существует ли сама траектория
	public boolean ismove = false;							// движется ли объект импульсом
	
	public int playIndex = -1;								// текущая точка траектории
    private float tmpPlayIndex = -1;                        // дробная точка траектории
	public float length = 0;								// длинна траектории
	private float speed = 1;								// скорость перемещения объекта по траектории
	private float corSpeed = 1;								// корректирующая скорость	
	public boolean moveObj = true;							// тип объекта: движется ли он по траектории или крутится
	public boolean rotateObj = true;						// тип объекта: крутится ли он
    private float angle = 0;                                // угол поворота
    private float impR = 0;                                 // импульс вращения
    private float impM = 0;                                 // импульс движения
    private float kForX = 0;                                // коэффициент x для импульса
    private float kForY = 0;                                // коэффициент y для импульса
    public float gStep = 0;                                 // длинна шага перемещения объекта с прошлого обновления
    public float updateX = 0;                               // координаты объекта при прошлом обновлении
    public float updateY = 0;
    private float impulseVector = 1;                        // множитель вектора импульса

    public boolean visiblePath = false;
    public int paintPathState = 0;

	PathCB(){
	}

    PathCB(PathCB p){
        copyPath(p);
    }


    // устанавливает импульс вращения и ставит направление его вращения в зависимости от угла
    public void setImpulseR(float da, float imp){
        if(!isplay){
            // Converts degrees to radians. The sign of the sine sets the spin direction: da 90
            // gives 1, da -90 gives -1.
            impulseVector = (float)Math.sin(Math.PI / 180 * da);
            impR = Math.abs(imp);
        }
    }

    // устанавливает импульс движения
    public void setImpulseM(float vector, float imp){
        if(!isplay){
            // Vector 0 gives kForX 1 and kForY 0; updateImpulse subtracts the X part and adds the
            // Y part.
            float rad = (float)(vector * (Math.PI / 180));   // вектор импульса
            kForX = (float)Math.cos(rad);                       // коэффициенты x и y для импульса
            kForY = (float)Math.sin(rad);
            impM = Math.abs(imp);
        }
    }
	
	// устанавливаем тип объекта: двигается, крутится
	public void setType(boolean mov, boolean rot)
	{		
		moveObj = mov;
		rotateObj = rot;
	}
	
	// устанавливаем угол поворота
	public void setAngle(float ang)
	{
		angle = ang;
	}
	
	// устанавливаем единственную точку
	public void setXY(float X, float Y){
		this.X[0] = X;
		this.Y[0] = Y;
		this.count = 1;
	}
	
	// копируем всю траекторию
	public void copyPath(PathCB path){
		this.ispath = false;		
		// Only points, count, speed and ispath are copied; other flags and play state keep their
		// own values.
		for(int i = 0; i < path.count; i++){
			this.X[i] = path.X[i];
			this.Y[i] = path.Y[i];
		}
		this.count = path.count;
		this.speed = path.speed;
		this.ispath = path.ispath;
	}
	
	// вставка точки в серединку
	public void insertPoint(int index, float x, float y){
		if(this.count > 0 && this.count < max)
		{
			// Shifts from the end down to index so that no point is overwritten before it moves.
			for(int i = this.count - 1; i >= index; i--){
				this.X[i+1] = this.X[i];
				this.Y[i+1] = this.Y[i];
			}
			this.X[index] = x;
			this.Y[index] = y;
			this.count++;
		}
	}
	
	// добавление точки в конец траектории (только для движущегося объекта)
	public int addPoint(float x, float y)
	{
		int end = -1;
		if(moveObj && (count < max))
		{
		 	X[count] = x;
		 	Y[count] = y;
		 		
		 	count++;

            alignSegment();

			ispath = true;
            // Returns the index of the last point, or -1 when the object does not move or the path
            // is full.
            end = count - 1;
		}
        return end;
	}

    // устанавливает индекс воспроизведения траектории и его копию
    private void setPlayIndex(int p){
        playIndex = p;
        tmpPlayIndex = p;
    }
	
	// переворачивается так, чтобы начало стало концом, а конец началом
	public int reflect(){
        int doIndex = 0;
        if(playIndex >= 0) doIndex = playIndex;
		if(moveObj){
            visiblePath = false;
            float[] tX = new float[max];
            float[] tY = new float[max];

            int i;
            // Reverses points 0..playIndex and drops the later ones. With playIndex 3, points 3,
            // 2, 1, 0 remain and count is 4.
            for(i = doIndex; i >= 0; i--){
                tX[doIndex - i] = X[i];
                tY[doIndex - i] = Y[i];
            }

            for(i = 0; i <= doIndex; i++){
                this.X[i] = tX[i];
                this.Y[i] = tY[i];
            }

            this.count = doIndex+1;

            if(this.playIndex > 0) setPlayIndex(0);
		}
		return -1;
	}
	
	// возвращает угол поворота текущей точки
	public float retAngle(int index){
		float an = 0;
		if(!rotateObj) an = angle;
		else if(rotateObj && !isplay) an = angle; // если анимация во время застывшего
		else if(count == 0); // если вообще нет ничего
		else if(index+1 == count){ // если это конец
			// The last point has no next point, so it takes the angle of the one before it.
			an = retAngle(index-1); // возвращаем угол та которое перед последней точкой
		}
		else if(count >= 2 && index >= 0)
		{ // расчитываем угол со следующей точки
			// The result is stored in angle, so a later zero-length segment falls back to it.
			angle = retAnglXY(X[index+1],Y[index+1],X[index],Y[index]);
			an = angle;
		}
		return an;
	}

    // возвращает угол между X1,Y1 и X2,Y2
    public float retAnglXY(float X1, float Y1, float X2, float Y2){
        float b = (X1 - X2);
        float a = (Y1 - Y2);
        float c = (float)Math.sqrt(a*a + b*b); // длина гипотинузы
        float nangle;
        if(c != 0){
            nangle = (float)Math.acos(b / c); // угол
            float koi = (float)(180 / Math.PI); // коэффициент конвертации
            // acos gives only 0..180 degrees, so when Y1 > Y2 it is mirrored to cover 0..360. With
            // dx 0 and dy 1 the result is 270.
            if(a > 0) nangle = (float)((Math.PI * 2) - nangle);
            nangle = nangle * koi;
        }else nangle = angle; // если вообще не удалось оприделить
        return nangle;
    }

    public int retVector(float da){
        // A positive value maps to -1, anything else to 1.
        if(da > 0) return -1;
        else return 1;
    }
	
	// возвращает угол поворота для текущего playIndex
	public float retAngle(){
		return retAngle(playIndex);
	}
	
	// разбивает последний отрезок на n частей
	public void alignSegment(){
		if(count != 0)
		{		
			int startIndex = count-2;
			if(startIndex < 0) return;

			float a = X[startIndex + 1] - X[startIndex];
			float b = Y[startIndex + 1] - Y[startIndex];
			length = (float)Math.sqrt(a*a + b*b);
			if(length > 0){
				// Dividing by 1 gives about one point per unit of length.
				int segment = Math.round(length / 1);

				if(segment > 0)
				{	
					a = (X[startIndex + 1] - X[startIndex])/segment;
					b = (Y[startIndex + 1] - Y[startIndex])/segment;
					float endX = X[startIndex + 1], endY = Y[startIndex + 1];
					for(int j = 1; j < segment; j++)
					{
						X[startIndex+j] = X[startIndex] + a*j;
						Y[startIndex+j] = Y[startIndex] + b*j;
						count++;
						if(count >= max){count--;return;}
					}
					// the added point stays the last one
					X[count - 1] = endX;
					Y[count - 1] = endY;
				}
			}
		}
	}

	// перестраивает траекторию в равномерно распределённые точки
	public void alignPath(){
		if(ispath){ // существует ли траектория
			length = 0;
			float[] cPercent = new float[max]; // проценты сегмента от длины траектории
			float[] c = new float[max]; // длины сегментов
			float[] newX = new float[max];
			float[] newY = new float[max];
			float a, b;
            int sum = 0;
            int segment;
            int i;

			// определяет длину участков и длину всей траектории
			for(i = 1; i < count; i++)
			{
				a = X[i] - X[i-1];
				b = Y[i] - Y[i-1];
				c[i-1] = (float)Math.sqrt(a*a + b*b); // длинна сегмента
				length += c[i-1]; // длинна траектории
			}

			if(length > 0){
				for(i = 0; i < count-1; i++)
				{
					cPercent[i] = (c[i] * 100) / length; // проценты сегмента от длины траектории
					// max/100 is integer 10, so a segment gets points in proportion to its share
					// of the length. Lengths 30 and 10 give 750 and 250. Each segment leaves out
					// its end point.
					segment = Math.round(cPercent[i] * (max / 100)); // кол-во точек в сегменте
					if(segment > 0)
					{
						a = (X[i+1]-X[i])/segment;
						b = (Y[i+1]-Y[i])/segment;

						for(int j = 0; j < segment; j++)
						{
							// Only the first max new points are written, and count is capped at
							// max below. Zero length leaves count 0.
							if(sum < max)
							{
								newX[sum] = X[i] + j*a;
								newY[sum] = Y[i] + j*b;
							}
                            sum++;
						}
					}
				}
			}
			count = sum;
			if(sum > max) count = max;
			for(i = 0; i < count; i++)
			{
				X[i] = newX[i];
				Y[i] = newY[i];
			}
		}
	}

	// очищаем путь
	public void deletePath(){
		stop();
		count = 0;
		ispath = false;
	}
	
	// начать воспроизведение траектории (запоминаем начала)
	public void play(){
		isplay = true;
		setPlayIndex(0);
	}
	
	// остановить воспроизведение, оставив объект в текущей точке
	public void stop(){
		if(playIndex != -1){
			// Copies the current point into slot 0 and keeps only it, so the rest of the path is
			// dropped. Before any play (playIndex -1) nothing is copied.
			X[0] = X[playIndex];
			Y[0] = Y[playIndex];
            setPlayIndex(0);
			count = 1;
		}
		isplay = false;
	}
	
	// следующая точка при воспроизведении
	public boolean nextPlay(){
        boolean next = false;

		// The float position keeps speeds below 1 moving. Speed 0.4 gives 0.4, 0.8, 1.2, so
		// playIndex goes 0, 1, 1. Once the rounded next position reaches count, stop() collapses
		// the path onto the current point.
		if(Math.round(tmpPlayIndex + speed) >= count){ // если дошел до конца
			stop();
		}
		else{
            tmpPlayIndex += speed;
            playIndex = Math.round(tmpPlayIndex);
            next = true;
        }
		return next;
	}
	
	// установить новую скорость
	public void setSpeed(float newSpeed, float newCorSpeed){
		// speed holds the product; corSpeed is kept separately for getCorSpeed.
		speed = newSpeed * newCorSpeed;
		corSpeed = newCorSpeed;
	}

    // возвращает корректирующую скорость
    public float getCorSpeed(){return corSpeed;}

    // возвращает координату X точки траектории
	public float retX(int index){
		// Objects that do not move always read point 0; an index at or past max falls back to the
		// last point.
		if(!moveObj) return X[0];
		else if(index < max) return X[index];
		else return X[count-1];
	}
	
	// возвращает координату Y точки траектории
	public float retY(int index){
		if(!moveObj) return Y[0];
		else if(index < max) return Y[index];
		else return Y[count-1];
	}

    // отнимает у импульса
    public void updateImpulse(){
        float impSq; // квадрат импульса
        if(impR> 0 && rotateObj && !isplay){
            // Each call takes 0.05 from the impulse, clamped at 0, and moves by its square: 1.0
            // becomes 0.95 and turns by 0.9025 times impulseVector.
            impR -= 0.05;
            if(impR < 0) impR = 0;
            impSq = impR*impR;
            angle -= impulseVector * impSq;
        }
        if(impM > 0 && moveObj && !isplay){
            impM -= 0.05;
            if(impM < 0) impM = 0;
            impSq = impM*impM;
            // Only point 0 moves, because impulses apply only while not playing.
            float xP = X[0];
            float yP = Y[0];
            X[0] = X[0] - (kForX * impSq);
            Y[0] = Y[0] + (kForY * impSq);
            if(!rotateObj){
                angle = retAnglXY(X[0],Y[0],xP,yP);
            }
        }

        updateMoveLength();

        if(impM != 0){
            ismove = true;
        } else ismove = false;

    }

    public void updateMoveLength(){
        gStep = (float)Math.sqrt(Math.pow(retPlayX() - updateX, 2) + Math.pow(retPlayY() - updateY, 2));
        // Distance from the previous call, divided by 2.5. updateX and updateY are saved below for
        // the next call.
        gStep = (float)(gStep / 2.5);
        updateX = retPlayX();
        updateY = retPlayY();
    }

    public float retPlayX(){
        // Before play, or for an object that does not move, the position is point 0.
        if(!(moveObj && playIndex != -1)) return X[0];
        else return X[playIndex];
    }

    public float retPlayY(){
        if(!(moveObj && playIndex != -1)) return Y[0];
        else return Y[playIndex];
    }
}
