/*
 * Console check of deep cloning. main clones a test2, then changes the copy's string, both nested
 * test1 strings and one enum field. It prints original and copy: the original keeps "0" and
 * bushing, while the copy shows "1" and editMode.
 */
package com.evrenor.evrenor.tools;

public class TestClass
{

    public static void main(String[] args)
    {
        test2 t2 = new test2();

        test2 t2new = (test2)t2.clone();
        t2new.string = "1"; t2new.t1.string = "1"; t2new.t2.string = "1"; t2new.t1.id = test1.girdItemId.editMode;
        System.out.println("t1 string：" + t2.string);
        System.out.println("t1 t1 string：" + t2.t1.string);
        System.out.println("t1 t2 string：" + t2.t2.string);
        System.out.println("t1 t2 id：" + t2.t1.id);
        System.out.println("t2 string：" + t2new.string);
        System.out.println("t2 t1 string：" + t2new.t1.string);
        System.out.println("t2 t2 string：" + t2new.t2.string);
        System.out.println("t2 t2 id：" + t2new.t1.id);
    }

    public static class test2 implements Cloneable
    {

        String string = "0";
        private test1 t1, t2;
        public test2()
        {
            t1 = new test1();
            t2 = new test1();
        }

        @Override
        protected Object clone()
        {
            Object o = null;
            try
            {
                // super.clone copies fields shallowly, so the two lines after the catch swap in
                // cloned test1 objects. Without them, both test2 objects would share t1 and t2.
                o = (test2)super.clone();
            }
            catch (CloneNotSupportedException e)
            {
                e.printStackTrace();
            }
            ((test2)o).t1 = (test1)t1.clone();
            ((test2)o).t2 = (test1)t2.clone();
            return o;
        }
    }

    public static class test1 implements Cloneable
    {

        String string = "0";
        girdItemId id;

        public test1()
        {
            id = girdItemId.bushing;
        }

        @Override
        protected Object clone()
        {
            Object o = null;
            try
            {
                // A shallow copy is enough here, because the String and the enum value are
                // immutable and can be shared between copies.
                o = (test1)super.clone();
            }
            catch (CloneNotSupportedException e)
            {
                e.printStackTrace();
            }
            return o;
        }

        /**
         * 打印属性
         */
        public static enum girdItemId
        {
            supSub,  //按钮排版上下标
            textSize,
            length,
            repeat,       // 按钮，单纯的叫法
            printCount,   // 按钮，打印多少个图形
            order,        // 按钮
            printOri,     // 多行单行排版
            textGravity,  // 按钮，中间文字居左，右，上下
            textStyle,    // 按钮，文字样式 加粗，斜体，下划线 ，单纯一个比较复杂的按钮
            bushing,      // 按钮， 垫面字，比较复杂的一个按钮
            wordSpacing,  // 字间距
            editMode,     // 编辑模式
        }

    }

}
