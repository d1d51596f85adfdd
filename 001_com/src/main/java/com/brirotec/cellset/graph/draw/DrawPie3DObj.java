/*
 * Renders a 3D pie, or a set of stacked rings with one ring per series, onto the shared Graphics2D
 * g. Layout and options come from gp and egp, and the StringBuffer is handed to drawLegend and
 * htmlLink. draw sizes the ellipse radii from the plot area and then makes four passes over the
 * categories for each series: back band and bottom slices, flat radial walls, outer rim with top
 * face, outline and link shapes, and finally the exploded slice again with its labels. Each later
 * series is a smaller ring drawn pieDepth higher. The private fill helpers build each wall as a
 * polygon or as an Area carved from Arc2D shapes, and the static setPaint picks gradient or flat
 * paint.
 */
package com.brirotec.cellset.graph.draw;

import com.brirotec.cellset.graph.GraphProperty;
import com.brirotec.common.StringUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.util.ArrayList;

//饼图(3D)
public class DrawPie3DObj extends DrawBase {

   public DrawPie3DObj() {
   }

   /**
    * Angles follow Java2D arcs: they start at 3 o'clock and run counter-clockwise, so 0 to 180
    * degrees is the upper half of each ellipse on screen and 180 to 360 is the lower half.
    */
   public void draw(StringBuffer sb) {
      int xCenter = 0;
      int yCenter = 0;
      gp.coorWidth = 0;
      
      initGraphInset();
      
      // Any negative value stops the chart. Only an error message is drawn, at (50, 50) in the
      // title font, and the legend and title are not drawn.
      if (gp.minValue < 0) {
         g.setColor(Color.black);
         g.setFont(gp.GFV_TITLE.font);
         g.drawString("Error, can not draw negative value:" + gp.minValue, 50, 50);
         return;
      }

      // pieHeight is the extrusion depth as a percentage of one vertical radius, so it is clamped
      // to 0..100. A value of 0 gives a flat pie.
      if (gp.pieHeight > 100) {
         gp.pieHeight = 100;
      }
      if (gp.pieHeight < 0) {
         gp.pieHeight = 0;
      }
      
      drawLegend(sb);
      drawTitle();
      drawLabel();

      // gRect2 records the plot area from the insets as they stand after the legend, title and
      // labels, before keepGraphSpace runs. graphRect is then built again from the insets as
      // keepGraphSpace leaves them.
      gp.gRect2 = new Rectangle(gp.leftInset, 
                                gp.topInset, 
                                gp.graphWidth - gp.leftInset - gp.rightInset, 
                                gp.graphHeight - gp.topInset - gp.bottomInset);

      keepGraphSpace();
      
      gp.graphRect = new Rectangle(gp.leftInset, 
                                   gp.topInset,
                                   gp.graphWidth - gp.leftInset - gp.rightInset,
                                   gp.graphHeight - gp.topInset - gp.bottomInset);
            
      // Below 10 pixels in either direction nothing further is drawn.
      if (gp.graphRect.width < 10 || gp.graphRect.height < 10) {
         return;
      }
      // These are the radii of one ring's thickness. The ring for series k spans (serNum - k) of
      // these units, so the whole pie is serNum units across in each direction.
      int pieRadiusX, pieRadiusY;  //每个系列环的x轴和y轴半径
      if (gp.serNum == 0) {
         pieRadiusX = gp.graphRect.width / 2;
      } else {
         pieRadiusX = gp.graphRect.width / (2 * gp.serNum);
      }
      // The height needed is 2 * serNum vertical radii for the ellipse plus the extrusion, which
      // is pieHeight percent of one radius; that sum is the divisor. With a height of 300, one
      // series and pieHeight 20, this gives (int)(300 / 2.2) = 136.
      pieRadiusY = (int) (gp.graphRect.height / (2 * gp.serNum + gp.pieHeight / 100.0)); 
      
      // pieRotation is the ratio of vertical to horizontal radius, in percent, so 100 draws a
      // circle. It is clamped to 10..100.
      if (gp.pieRotation < 10) {
         gp.pieRotation = 10;
      }
      if (gp.pieRotation > 100) {
         gp.pieRotation = 100;
      }
      
      // Whichever radius would overflow is shrunk, so the ellipse keeps the ratio and still fits.
      // Continuing the example with a width of 400 and pieRotation 50: 200 * 0.5 = 100 is not
      // above 136, so pieRadiusY becomes 100 and pieRadiusX stays 200.
      if (pieRadiusX * (gp.pieRotation / 100.0) > pieRadiusY) {
         pieRadiusX = (int) (pieRadiusY / (gp.pieRotation / 100.0));
      } else {
         pieRadiusY = (int) (pieRadiusX * gp.pieRotation / 100.0);
      }

      // This is the extrusion depth in pixels; in the example (int)(100 * 0.2) = 20. The side rect
      // is the full footprint of the pie, here 400 wide and 200 + 20 = 220 high.
      int pieDepth = (int) (pieRadiusY * (gp.pieHeight / 100.0));
      int pieSideRectWidth = pieRadiusX * (2 * gp.serNum);
      int pieSideRectHeight = pieRadiusY * (2 * gp.serNum) + (int) (pieRadiusY * (gp.pieHeight / 100.0));

      // graphRect is re-centred on the footprint. In the example the 300-high area leaves (300 -
      // 220) / 2 = 40 pixels above it.
      gp.graphRect = new Rectangle(gp.graphRect.x + (gp.graphRect.width - pieSideRectWidth) / 2, 
                                   gp.graphRect.y + (gp.graphRect.height - pieSideRectHeight) / 2, 
                                   pieSideRectWidth, 
                                   pieSideRectHeight);
      
      // yCenter is the centre of the outer ring's bottom ellipse. It lies below the top by the
      // depth plus half of the remaining height, e.g. top + 20 + 200 / 2 = top + 120. Top faces
      // are drawn pieDepth higher than this.
      xCenter = gp.graphRect.x + gp.graphRect.width / 2;
      yCenter = gp.graphRect.y + pieDepth + (gp.graphRect.height - pieDepth) / 2;
            
      // Only a single series with at least two categories can have an exploded slice. The exploded
      // slice is the category with the largest value.
      boolean isCutPie = (gp.serNum == 1) && (gp.catNum > 1) && egp.isCutPie();

      // With transparency on, every later fill is blended at 60% opacity. Pass 2 then also draws
      // the end walls of ordinary slices.
      if (gp.graphTransparent) {
         g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
      }
      
      // Holds the angle of the series name label, set near the end of each series iteration.
      int temp;
      // Series 0 is the outermost and largest ring. Each later series is one radius unit smaller
      // and, through the yCenter shift at the end of this loop, sits pieDepth higher.
      for (int serIndex = 0; serIndex < gp.serNum; serIndex++) {
         String serName = gp.serNames.get(serIndex);

         double sum = 0;                           //系列数据总和
         // Running start angle in whole degrees, reset to 0 before pass 3 and pass 4.
         int curDegree = 0;
         
         //当前系列环的外、内半径
         int pieRadiusOutX = pieRadiusX * (gp.serNum - serIndex);
         int pieRadiusOutY = pieRadiusY * (gp.serNum - serIndex);
         // The innermost series has an inner radius of 0. This makes serRectWidth 0 and leaves
         // base3 null later on.
         int pieRadiusInX = pieRadiusX * (gp.serNum - serIndex - 1);
         int pieRadiusInY = pieRadiusY * (gp.serNum - serIndex - 1);
         int serRectWidth = 2 * pieRadiusInX;  //内环外接矩形的宽
         int serRectHeight = 2 * pieRadiusInY; //内环外接矩形的高
         int curMaxLabel_x = 0;                //当前最大扇形的外边界的终点坐标 
         int curMaxLabel_y = 0;                //当前最大扇形的外边界的终点坐标
         double curMaxDeg = 0;                 //当前最大扇形标签的角度
         // Sum of the percentages printed for every slice except the largest. The largest slice's
         // label is derived from this sum.
         double percentDegSum = 0;             //分类差值百分比总和

         int xCurMove = 0;                     //当前爆炸扇形x位移值
         int yCurMove = 0;                     //当前爆炸扇形y位移值
         
         int curRimDegree = 0;                 //当前扇形的角度
         
         //求当前系列的的最大系列值及和，得出各数据所占百分比
         ArrayList cats = egp.categories;
         // Stays -1 when no value is positive. On a tie the first index is kept, because the test
         // is strictly greater than.
         int serMaxIndex = -1;//最大分类索引
         double serMaxValue = 0;
         int len = cats.size();
         // The first scan reads each category's entry for this series name to find the largest
         // value and the sum.
         for (int i = 0; i < len; i++) {
            ExtGraphCategory ec = (ExtGraphCategory) cats.get(i);
            ExtGraphSery graphSery = ec.getExtGraphSery(serName);

            double value = graphSery.getValue();
            //数量最大的分类
            if (value > serMaxValue) {
               serMaxValue = value;
               serMaxIndex = i;
            }
            //累计系列数据总和
            sum += value;
         }

         // A series whose values sum to zero is not drawn. The continue also bypasses the yCenter
         // shift at the end of the loop, so the next series is not raised.
         if (sum == 0) {
            continue;
         }

         for (int i = 0; i < len; i++) {
            ExtGraphCategory ec = (ExtGraphCategory) cats.get(i);
            ExtGraphSery graphSery = ec.getExtGraphSery(serName);
            double value = graphSery.getValue();
            // Angles are truncated to whole degrees, and the category at index gp.catNum - 1 takes
            // whatever remains to reach 360. Values 2, 3 and 2 (sum 7) give 102, 154 and 360 - 256
            // = 104. In this pass a slice that truncates to 0 is skipped and leaves curDegree
            // unchanged.
            curRimDegree = (int) (360 * value / sum);

            // 如果某项为零时，请跳过
            if (curRimDegree == 0) {
               continue;
            }

            if (i == gp.catNum - 1) {
               curRimDegree = 360 - curDegree;
            }
            //爆炸扇形的位移
            if (isCutPie && serMaxIndex == i) {
               // The exploded slice is pushed outward along its mid-angle by about two thirds of
               // the depth. offsetY scales the vertical part by the ellipse's radius ratio.
               xCurMove = offsetX(pieRadiusX, pieRadiusY, pieDepth * 0.67f,
                                  curDegree + curRimDegree / 2);
               yCurMove = offsetY(pieRadiusX, pieRadiusY, pieDepth * 0.67f,
                                  curDegree + curRimDegree / 2);
            } else {
               xCurMove = yCurMove = 0;
            }

            //画饼扇园形
            g.setColor(getColor(i));
            // Pass 1 fills and outlines each slice on the bottom ellipse at yCenter. The top face
            // drawn in pass 3 covers most of this fill.
            g.fillArc(xCenter - pieRadiusOutX + xCurMove, 
                      yCenter - pieRadiusOutY + yCurMove, 
                      2 * pieRadiusOutX, 
                      2 * pieRadiusOutY, 
                      curDegree, 
                      curRimDegree);
            //画饼环边线
            drawArc(xCenter - pieRadiusOutX + xCurMove, 
                    yCenter - pieRadiusOutY + yCurMove, 
                    2 * pieRadiusOutX, 
                    2 * pieRadiusOutY, 
                    curDegree, 
                    curRimDegree, 
                    egp.getAxisColor(0));
            //画饼环切面
              if (curDegree < 180) {
                 // Only slices starting before 180 degrees get the band between the bottom and top
                 // ellipses. fillPieBand clips that band at 180.
                 fillPieBand(curDegree, xCenter, pieRadiusOutX, xCurMove, yCenter, pieRadiusOutY, yCurMove,
                             pieDepth, curRimDegree, i);
              }
            curDegree += curRimDegree;
         }

         // Draws the vertical edge at the ellipse's 0-degree point, joining this ring's top and
         // bottom outlines.
         drawLine(xCenter + pieRadiusOutX, yCenter - pieDepth, xCenter + pieRadiusOutX, yCenter, egp.getAxisColor(6));

         //画扇形侧切面
         int border3D = 0;//每部分上画成圆形与底下园形的距离
         // With a raised border, the top face is inset by border3D, which is a fifth of the depth;
         // pieDepth 20 gives 4.
         if(egp.isRaisedBorder()){
            border3D = pieDepth / 5;
         }

         // Pass 2 draws the flat radial walls. curDegree2 is advanced before the arcs are built,
         // so curDegree2 - curRimDegree is this slice's start angle.
         int curDegree2 = 0;
         for (int i = 0; i < len; i++) {
            ExtGraphCategory ec = (ExtGraphCategory) cats.get(i);
            ExtGraphSery graphSery = ec.getExtGraphSery(serName);
            double value = graphSery.getValue();
            curRimDegree = (int) (360 * value / sum);

            // The last category again absorbs the remainder. A zero-degree slice is skipped only
            // once the running angle has reached 90; before that it is still processed.
            if (i == gp.catNum - 1) {
               curRimDegree = 360 - curDegree2;
            }
            //角度为零且已过90度的扇形跳过
            if (curRimDegree == 0 && curDegree2 >= 90) {
               continue;
            }

            //爆炸扇形的位移
            if (isCutPie && serMaxIndex == i) {
               xCurMove = offsetX(pieRadiusX, pieRadiusY, pieDepth * 0.67f,
                                  curDegree2 + curRimDegree / 2);
               yCurMove = offsetY(pieRadiusX, pieRadiusY, pieDepth * 0.67f,
                                  curDegree2 + curRimDegree / 2);
            } else {
               xCurMove = yCurMove = 0;
            }

            curDegree2 += curRimDegree;

            //***取出外围扇园弧的起点终点
            int pieBottomLeftEndX = 0;//园形起点x
            int pieBottomRightEndX = 0;//园形终点x
            int pieBottomLeftEndY = 0;//园形起点y
            int pieBottomRightEndY = 0;//园形终点y
            // Only this arc's endpoints are used. They are the start and end points of the slice's
            // outer edge on the bottom ellipse, shifted with the slice.
            Arc2D.Double base01 = new Arc2D.Double(xCenter - pieRadiusOutX + xCurMove,
                                                   yCenter - pieRadiusOutY + yCurMove,
                                                   2 * pieRadiusOutX, 2 * pieRadiusOutY, curDegree2 - curRimDegree, curRimDegree, Arc2D.PIE);
            pieBottomLeftEndX = (int) base01.getStartPoint().getX();
            pieBottomRightEndX = (int) base01.getEndPoint().getX();
            pieBottomLeftEndY = (int) base01.getStartPoint().getY();
            pieBottomRightEndY = (int) base01.getEndPoint().getY();

            //***将上侧园形起点终点找出
            int pieTopLeftEndX = 0, pieTopRightEndX = 0;
            int pieTopLeftEndY = 0, pieTopRightEndY = 0;
            // These are the matching endpoints on the inset top ellipse. Only the raised-border
            // wall shapes read them; otherwise they stay 0.
            if (egp.isRaisedBorder()) {
               Arc2D.Double base02 = new Arc2D.Double(xCenter - pieRadiusOutX + xCurMove + border3D / 2,
                                                      yCenter - pieRadiusOutY - pieDepth + yCurMove,
                                                      2 * pieRadiusOutX - border3D, 2 * pieRadiusOutY - border3D,
                                                      curDegree2 - curRimDegree, curRimDegree, Arc2D.PIE);
               pieTopLeftEndX = (int) base02.getStartPoint().getX();
               pieTopRightEndX = (int) base02.getEndPoint().getX();
               pieTopLeftEndY = (int) base02.getStartPoint().getY();
               pieTopRightEndY = (int) base02.getEndPoint().getY();
            }

            // The exploded slice gets four walls: its own start and end faces, plus the
            // neighbouring faces exposed by the gap. The order of the four fills depends on which
            // side of the shifted centre the start and end points lie, because each fill paints
            // over the earlier ones.
            if (isCutPie && serMaxIndex == i) {
               if (pieBottomLeftEndX > xCenter + xCurMove && pieBottomRightEndX >= xCenter + xCurMove
                   && pieBottomRightEndY >= yCenter + yCurMove && pieBottomLeftEndY <= yCenter + yCurMove) {
                  fillFrontSide(pieBottomLeftEndX, pieBottomLeftEndY, xCenter, yCenter,
                                xCurMove, yCurMove, pieDepth, i, pieTopLeftEndX, pieTopLeftEndY, border3D);
                  fillPrevSideWall(pieBottomLeftEndX, pieBottomLeftEndY, xCenter, yCenter,
                                   xCurMove, yCurMove, pieDepth, i, pieTopLeftEndX, pieTopLeftEndY, border3D);
                  fillNextSideWall(pieBottomRightEndX, pieBottomRightEndY, xCenter, yCenter,
                                   xCurMove, yCurMove, pieDepth, i, pieTopRightEndX, pieTopRightEndY, border3D);
                  fillBackSide(pieBottomRightEndX, pieBottomRightEndY, xCenter, yCenter,
                               xCurMove, yCurMove, pieDepth, i, pieTopRightEndX, pieTopRightEndY, border3D);
               } else if (pieBottomLeftEndX > xCenter + xCurMove && pieBottomRightEndX >= xCenter + xCurMove) {
                  fillNextSideWall(pieBottomRightEndX, pieBottomRightEndY, xCenter, yCenter,
                                   xCurMove, yCurMove, pieDepth, i, pieTopRightEndX, pieTopRightEndY, border3D);
                  fillBackSide(pieBottomRightEndX, pieBottomRightEndY, xCenter, yCenter,
                               xCurMove, yCurMove, pieDepth, i, pieTopRightEndX, pieTopRightEndY, border3D);
                  fillFrontSide(pieBottomLeftEndX, pieBottomLeftEndY, xCenter, yCenter,
                                xCurMove, yCurMove, pieDepth, i, pieTopLeftEndX, pieTopLeftEndY, border3D);
                  fillPrevSideWall(pieBottomLeftEndX, pieBottomLeftEndY, xCenter, yCenter,
                                   xCurMove, yCurMove, pieDepth, i, pieTopLeftEndX, pieTopLeftEndY, border3D);
               } else if (pieBottomLeftEndX < xCenter + xCurMove && pieBottomRightEndX <= xCenter + xCurMove) {
                  fillPrevSideWall(pieBottomLeftEndX, pieBottomLeftEndY, xCenter, yCenter,
                                   xCurMove, yCurMove, pieDepth, i, pieTopLeftEndX, pieTopLeftEndY, border3D);
                  fillFrontSide(pieBottomLeftEndX, pieBottomLeftEndY, xCenter, yCenter,
                                xCurMove, yCurMove, pieDepth, i, pieTopLeftEndX, pieTopLeftEndY, border3D);
                  fillBackSide(pieBottomRightEndX, pieBottomRightEndY, xCenter, yCenter,
                               xCurMove, yCurMove, pieDepth, i, pieTopRightEndX, pieTopRightEndY, border3D);
                  fillNextSideWall(pieBottomRightEndX, pieBottomRightEndY, xCenter, yCenter,
                                   xCurMove, yCurMove, pieDepth, i, pieTopRightEndX, pieTopRightEndY, border3D);
               } else if (pieBottomRightEndX > xCenter + xCurMove && pieBottomLeftEndX < xCenter + xCurMove) {
                  fillPrevSideWall(pieBottomLeftEndX, pieBottomLeftEndY, xCenter, yCenter,
                                   xCurMove, yCurMove, pieDepth, i, pieTopLeftEndX, pieTopLeftEndY, border3D);
                  fillNextSideWall(pieBottomRightEndX, pieBottomRightEndY, xCenter, yCenter,
                                   xCurMove, yCurMove, pieDepth, i, pieTopRightEndX, pieTopRightEndY, border3D);
                  fillFrontSide(pieBottomLeftEndX, pieBottomLeftEndY, xCenter, yCenter,
                                xCurMove, yCurMove, pieDepth, i, pieTopLeftEndX, pieTopLeftEndY, border3D);
                  fillBackSide(pieBottomRightEndX, pieBottomRightEndY, xCenter, yCenter,
                               xCurMove, yCurMove, pieDepth, i, pieTopRightEndX, pieTopRightEndY, border3D);
               } else if (pieBottomRightEndX < xCenter + xCurMove && pieBottomLeftEndX > xCenter + xCurMove) {
                  fillBackSide(pieBottomRightEndX, pieBottomRightEndY, xCenter, yCenter,
                               xCurMove, yCurMove, pieDepth, i, pieTopRightEndX, pieTopRightEndY, border3D);
                  fillFrontSide(pieBottomLeftEndX, pieBottomLeftEndY, xCenter, yCenter,
                                xCurMove, yCurMove, pieDepth, i, pieTopLeftEndX, pieTopLeftEndY, border3D);
                  fillNextSideWall(pieBottomRightEndX, pieBottomRightEndY, xCenter, yCenter,
                                   xCurMove, yCurMove, pieDepth, i, pieTopRightEndX, pieTopRightEndY, border3D);
                  fillPrevSideWall(pieBottomLeftEndX, pieBottomLeftEndY, xCenter, yCenter,
                                   xCurMove, yCurMove, pieDepth, i, pieTopLeftEndX, pieTopLeftEndY, border3D);
               }

            } else {
               //透明时补画扇形终止边的侧切面，与爆炸扇形相邻的除外
               if (gp.graphTransparent && (gp.catNum > 1) && 
                     (!(isCutPie && ((serMaxIndex - 1 == i) || (i == gp.catNum - 1 && serMaxIndex == 0))))) {
                  // This is reached only when transparency is on, there are at least two
                  // categories, and the slice is neither the one just before the exploded slice
                  // nor the last slice while index 0 is exploded. Right of centre the end face is
                  // painted after the side wall; left of centre it is painted before.
                  if (pieBottomRightEndX > xCenter + xCurMove) {
                     fillNextSideWall(pieBottomRightEndX, pieBottomRightEndY, xCenter, yCenter,
                                      xCurMove, yCurMove, pieDepth, i, pieTopRightEndX, pieTopRightEndY, border3D);
                     fillBackSide(pieBottomRightEndX, pieBottomRightEndY, xCenter, yCenter, 
                                  xCurMove, yCurMove, pieDepth, i, pieTopRightEndX, pieTopRightEndY, border3D);
                  } else {
                     fillBackSide(pieBottomRightEndX, pieBottomRightEndY, xCenter, yCenter, 
                                  xCurMove, yCurMove, pieDepth, i, pieTopRightEndX, pieTopRightEndY, border3D);
                     fillNextSideWall(pieBottomRightEndX, pieBottomRightEndY, xCenter, yCenter,
                                      xCurMove, yCurMove, pieDepth, i, pieTopRightEndX, pieTopRightEndY, border3D);
                  }
               }
            }
         }

         // Pass 3 draws, for each slice in category order, the outer rim, the top face, the radial
         // start line, the outline and the shapes passed to htmlLink.
         curDegree = 0;//从0度重新开始
         for (int i = 0; i < len; i++) {
            ExtGraphCategory ec = (ExtGraphCategory) cats.get(i);
            ExtGraphSery graphSery = ec.getExtGraphSery(serName);
            double value = graphSery.getValue();
            curRimDegree = (int) (360 * value / sum);

            if (i == gp.catNum - 1) {
               curRimDegree = 360 - curDegree;
            }
            //爆炸扇形的位移
            if (isCutPie && serMaxIndex == i) {
               xCurMove = offsetX(pieRadiusX, pieRadiusY, pieDepth * 0.67f,
                                  curDegree + curRimDegree / 2);
               yCurMove = offsetY(pieRadiusX, pieRadiusY, pieDepth * 0.67f,
                                  curDegree + curRimDegree / 2);
            } else {
               xCurMove = yCurMove = 0;
            }
            //从180度画底园形弧形
            if ((curDegree + curRimDegree) > 180) {
               // Only the part of the rim past 180 degrees, the lower half on screen, is filled.
               // fillPieEdge moves the start up to 180.
               fillPieEdge(curDegree, xCenter, pieRadiusOutX, xCurMove, yCenter, pieRadiusOutY, yCurMove,
                           pieDepth, curRimDegree, i, false);
            }
             // #####画园饼扇园形
            if (egp.isRaisedBorder()) {

               // The raised-border side strip is drawn only for slices that end past 150 degrees,
               // start at 0, or end before 45. fillPieEdge receives the top ellipse's centre and
               // half of border3D as its depth.
               if (((curDegree + curRimDegree) > 150) || curDegree == 0
                     || (curDegree + curRimDegree) < 45) {
                  // #####画园饼扇园形侧边
                  fillPieEdge(curDegree, xCenter, pieRadiusOutX, xCurMove, yCenter - pieDepth, pieRadiusOutY, 
                              yCurMove, border3D / 2, curRimDegree, i, true);
               }
                // #####画园饼扇园形边圈
               setPaint(g, egp, xCenter - pieRadiusOutX + xCurMove + border3D / 2,
                        yCenter - pieRadiusOutY - pieDepth + yCurMove, 2 * pieRadiusOutX - border3D,
                        2 * pieRadiusOutY - border3D, i, this);
                // The raised top face is narrowed by border3D and moved right by half of it, so it
                // stays centred horizontally. Its height shrinks by border3D while its top edge
                // stays in place.
                g.fillArc(xCenter - pieRadiusOutX + xCurMove + border3D / 2,
                          yCenter - pieRadiusOutY - pieDepth + yCurMove, 2 * pieRadiusOutX - border3D,
                          2 * pieRadiusOutY - border3D, curDegree, curRimDegree);
            } else {
               
               setPaint(g, egp, xCenter - pieRadiusOutX + xCurMove, yCenter - pieRadiusOutY - pieDepth + yCurMove,
                        2 * pieRadiusOutX, 2 * pieRadiusOutY, i, this);
               g.fillArc(xCenter - pieRadiusOutX + xCurMove, yCenter - pieRadiusOutY - pieDepth + yCurMove,
                        2 * pieRadiusOutX, 2 * pieRadiusOutY, curDegree, curRimDegree);

            }

            //画饼扇园形边
            Arc2D.Double base1;
            // base1 is the slice shape on the top face. Its start point ends the radial line, and
            // the shape itself goes to htmlLink.
            if (egp.isRaisedBorder()) {
               base1 = new Arc2D.Double(xCenter - pieRadiusOutX + xCurMove + border3D / 2,
                                        yCenter - pieRadiusOutY - pieDepth + yCurMove,
                                        2 * pieRadiusOutX - border3D, 2 * pieRadiusOutY - border3D,
                                        curDegree, curRimDegree, Arc2D.PIE);
            } else {
               base1 = new Arc2D.Double(xCenter - pieRadiusOutX + xCurMove,
                                        yCenter - pieRadiusOutY - pieDepth + yCurMove,
                                        2 * pieRadiusOutX, 2 * pieRadiusOutY,
                                        curDegree, curRimDegree, Arc2D.PIE);
            }

            //画切线
            if (egp.isRaisedBorder()) {
               // Draws a radial line from the top-face centre to the slice's start point, only
               // when there are at least two categories. In the raised variant the line starts
               // border3D / 2 higher.
               if (gp.catNum > 1) {
                  drawLine(xCenter + xCurMove, yCenter - pieDepth + yCurMove - border3D / 2, 
                           (int)(base1.getStartPoint().getX()), (int)(base1.getStartPoint().getY()),
                           egp.getAxisColor(5));
               }
               //画前上边框
                drawArc(xCenter - pieRadiusOutX + xCurMove + border3D / 2,
                        yCenter - pieRadiusOutY - pieDepth + yCurMove,
                        2 * pieRadiusOutX - border3D, 2 * pieRadiusOutY - border3D,
                        curDegree, curRimDegree, egp.getAxisColor(0));
            } else {
               //画切线
               if (gp.catNum > 1) {
                  drawLine(xCenter + xCurMove, yCenter - pieDepth + yCurMove,
                         (int)(base1.getStartPoint().getX()), (int)(base1.getStartPoint().getY()),
                         egp.getAxisColor(5));
               }
               //画前上边框
                drawArc(xCenter - pieRadiusOutX + xCurMove, yCenter - pieRadiusOutY - pieDepth + yCurMove,
                        2 * pieRadiusOutX, 2 * pieRadiusOutY, curDegree, curRimDegree, egp.getAxisColor(0));
            }

            //生成热点链接，内环部分另行给出
            int pieInRimTopLeftX = xCenter - pieRadiusInX + xCurMove;
            // base3 is the inner hole of this ring on the top face, where the next series sits. It
            // is passed alongside base1.
            int pieInRimTopLeftY = yCenter - pieRadiusInY - pieDepth + yCurMove;            

            Arc2D.Double base3 = null;
            // The innermost series has no hole, so base3 stays null there.
            if (serRectWidth != 0) {
               base3 = new Arc2D.Double(pieInRimTopLeftX, pieInRimTopLeftY, serRectWidth, serRectHeight, curDegree, curRimDegree, Arc2D.PIE);
            }
            htmlLink(base1, sb, ec.getNameString(), graphSery, base3);

            curDegree += curRimDegree;
         }
         
         //重画爆炸扇形并画数据标签
         curDegree = 0;
         // Pass 4 repaints the exploded slice's rim and top face after every other slice, so it
         // lies over them. It then places the slice labels.
         for (int i = 0; i < len; i++) {
            ExtGraphCategory ec = (ExtGraphCategory) cats.get(i);
            ExtGraphSery graphSery = ec.getExtGraphSery(serName);
            double value = graphSery.getValue();
            curRimDegree = (int) (360 * value / sum);

            if (i == gp.catNum - 1) {
               curRimDegree = 360 - curDegree;
            }
            //爆炸扇形的位移
            if (isCutPie && serMaxIndex == i) {
               xCurMove = offsetX(pieRadiusX, pieRadiusY, pieDepth * 0.67f,
                                  curDegree + curRimDegree / 2);
               yCurMove = offsetY(pieRadiusX, pieRadiusY, pieDepth * 0.67f,
                                  curDegree + curRimDegree / 2);
            } else {
               xCurMove = yCurMove = 0;
            }

            // #####画园饼扇园形
            if (isCutPie && serMaxIndex == i) {
               //从180度画底园形弧形
               if ((curDegree + curRimDegree) > 180) {
                  // This repeats pass 3's rim and top-face drawing for the exploded slice only.
                  fillPieEdge(curDegree, xCenter, pieRadiusOutX, xCurMove, yCenter, pieRadiusOutY, yCurMove,
                              pieDepth, curRimDegree, i, false);
               }
               if (egp.isRaisedBorder()) {

                  if (((curDegree + curRimDegree) > 150) || curDegree == 0
                        || (curDegree + curRimDegree) < 45) {
                     // #####画园饼扇园形侧边
                     fillPieEdge(curDegree, xCenter, pieRadiusOutX, xCurMove, yCenter - pieDepth, pieRadiusOutY, 
                                 yCurMove, border3D / 2, curRimDegree, i, true);
                  }
                   // #####画园饼扇园形边圈
                  setPaint(g, egp, xCenter - pieRadiusOutX + xCurMove + border3D / 2,
                           yCenter - pieRadiusOutY - pieDepth + yCurMove, 2 * pieRadiusOutX - border3D,
                           2 * pieRadiusOutY - border3D, i, this);
                   g.fillArc(xCenter - pieRadiusOutX + xCurMove + border3D / 2,
                             yCenter - pieRadiusOutY - pieDepth + yCurMove, 2 * pieRadiusOutX - border3D,
                             2 * pieRadiusOutY - border3D, curDegree, curRimDegree);
               } else {
                  
                  setPaint(g, egp, xCenter - pieRadiusOutX + xCurMove, yCenter - pieRadiusOutY - pieDepth + yCurMove,
                           2 * pieRadiusOutX, 2 * pieRadiusOutY, i, this);
                  g.fillArc(xCenter - pieRadiusOutX + xCurMove, yCenter - pieRadiusOutY - pieDepth + yCurMove,
                           2 * pieRadiusOutX, 2 * pieRadiusOutY, curDegree, curRimDegree);

               }
            }

            //画标签图形
            int pieLabelStartx = 0, pieLabelStarty = 0;
            int pieLabelEndx = 0, pieLabelEndy = 0;
            // This is the length of the first leader segment outside the rim. Slices whose
            // mid-angle is past 180 add the visible depth at that angle; pieDepth 20 at 270
            // degrees gives 10 + 20 = 30, so the line clears the side wall.
            double labelLineLoc = 10;//标签线(园外第一节线)的长度

            // Slice labels are drawn only for a single pie. Charts with several rings label each
            // series instead.
            if (gp.serNum == 1) {
               // With radius pieRadiusOutX / 2, offsetX and offsetY place the start halfway out,
               // and the y part works out to pieRadiusOutY / 2 times the sine. Subtracting
               // pieDepth and half the border moves the start up onto the top face.
               pieLabelStartx = xCenter + offsetX(pieRadiusOutX, pieRadiusOutY, pieRadiusOutX / 2, curDegree + curRimDegree / 2) + xCurMove;
               pieLabelStarty = yCenter + offsetY(pieRadiusOutX, pieRadiusOutY, pieRadiusOutX / 2, curDegree + curRimDegree / 2) - pieDepth - border3D / 2 + yCurMove;
               if (curDegree + curRimDegree / 2 > 180) {
                  labelLineLoc += Math.abs(pieDepth * Math.sin(Math.toRadians(curDegree + curRimDegree / 2)));
               }
               pieLabelEndx = xCenter + (int) Math.round((pieRadiusOutX + labelLineLoc) * Math.cos(Math.toRadians(curDegree + curRimDegree / 2))) + xCurMove;
               pieLabelEndy = yCenter - (int) Math.round((pieRadiusOutY + border3D / 2 + labelLineLoc) * Math.sin(Math.toRadians(curDegree + curRimDegree / 2))) + yCurMove - pieDepth - border3D / 2;

               g.setColor(gp.coorColor);

               String lineText = "";
               // This is the slice's mid-angle. curRimDegree / 2 is integer division.
               double dDegree = curDegree + curRimDegree / 2;
               // dispValueType 1 shows no text and no line, 2 shows the formatted value, and 4
               // shows the series tips. Any other value shows the slice's share of the sum,
               // formatted as 0.00% unless dataMarkFormat is set.
               switch(gp.dispValueType){
               case 1:
                  lineText = "";
                  break;
               case 2:
                  String dataFormatter = "";
                  if (StringUtils.isValidString(gp.dataMarkFormat)) {
                     dataFormatter = gp.dataMarkFormat;
                  }
                  //画标签线
                  drawLine(pieLabelStartx, pieLabelStarty, pieLabelEndx, pieLabelEndy, egp.getAxisColor(6));
                  lineText = getFormattedValue(value, dataFormatter);
                  break;
               case 4:
                  drawLine(pieLabelStartx, pieLabelStarty, pieLabelEndx, pieLabelEndy, egp.getAxisColor(6));
                  lineText = graphSery.getTips();
                  break;
               default:
                  String dataFormatter2 = "";
                  if (StringUtils.isValidString(gp.dataMarkFormat)) {
                     dataFormatter2 = gp.dataMarkFormat;
                  }else{
                     dataFormatter2 = "0.00%";
                  }
                  //画标签线
                  drawLine(pieLabelStartx, pieLabelStarty, pieLabelEndx, pieLabelEndy, egp.getAxisColor(6));
                  // The largest slice's text is held back, and its label end point and angle are
                  // saved for later. For the other slices the text is parsed back after dropping
                  // its last character, so 25.00% adds 25 to percentDegSum; a lone "." or an
                  // invalid remainder counts as 0.
                  if(i != serMaxIndex){
                      //以下显示的是比率数值
                     lineText = getFormattedValue(value / sum, dataFormatter2);
                     String sRate2 = lineText.substring(0, lineText.length() - 1);
                     if (sRate2.equals(".") || !StringUtils.isValidString(sRate2)) {
                        sRate2 = "0";
                     }                     
                     double rate2 = Double.parseDouble(sRate2);
                     percentDegSum += rate2;
                  }else{
                     curMaxLabel_x = pieLabelEndx;
                     curMaxLabel_y = pieLabelEndy;
                     curMaxDeg = dDegree;                  
                  }
                  break;
               }
               
               // In the default case the largest slice's lineText is still empty at this point.
               // Its percentage is drawn only in the later type 3 step.
               drawOutCircleText(gp.GFV_VALUE, lineText, dDegree, pieLabelEndx, pieLabelEndy);                  
            }
            curDegree += curRimDegree;            
         }

         //画系列名标签
         if (gp.serNum > 1) {
            // Series labels are spread evenly by index; with three series they sit at 0, 120 and
            // 240 degrees. Each line runs from the middle of the ring's thickness to 5 pixels
            // outside the whole pie.
            temp = Math.round(360 / gp.serNum) * serIndex;
            g.setColor(gp.coorColor);
            int pieLabelStartx = xCenter + (int) Math.round((pieRadiusOutX - pieRadiusX / 2) * Math.cos(Math.toRadians(temp)));
            int pieLabelStarty = yCenter - (int) Math.round((pieRadiusOutY - pieRadiusY / 2) * Math.sin(Math.toRadians(temp)));
            int pieLabelEndx = xCenter + (int) Math.round((pieRadiusX * gp.serNum + 5) * Math.cos(Math.toRadians(temp)));
            int pieLabelEndy = yCenter - (int) Math.round((pieRadiusY * gp.serNum + 5) * Math.sin(Math.toRadians(temp)));
            drawLine(pieLabelStartx, pieLabelStarty, pieLabelEndx, pieLabelEndy, egp.getAxisColor(6));
            
            drawOutCircleText(gp.GFV_XLABEL, serName, temp, pieLabelEndx, pieLabelEndy);   
         }else if(gp.dispValueType == 3){
            String dataFormatter2 = "";
            if (StringUtils.isValidString(gp.dataMarkFormat)) {
               dataFormatter2 = gp.dataMarkFormat;
            }else{
               dataFormatter2 = "0.00%";
            }
             //最大扇形的比率取100%减去其余比率之和
            String tempStr = getFormattedValue((100 - percentDegSum) / 100, dataFormatter2);
            drawOutCircleText(gp.GFV_VALUE, tempStr, curMaxDeg, curMaxLabel_x, curMaxLabel_y);               
         }

         // Raises the next, smaller ring by one depth, so it sits on this ring's top face.
         yCenter -= (pieDepth);
      }

   }
   
   /**
    * Returns the horizontal shift of radiusX along angleDeg. A radius of 13.4 at 45 degrees gives
    * round(9.48) = 9.
    */
   private int offsetX(int x0, int y0, double radiusX, int angleDeg) {
      return (int) Math.round(radiusX * Math.cos(Math.toRadians(angleDeg)));
   }

   //y方向位移按椭圆y、x半径之比缩放
   private int offsetY(int x0, int y0, double radiusX, int angleDeg) {
      // The radius is scaled by y0 / x0, and the result is negated because screen y grows
      // downward. A radius of 13.4 with y0 100 and x0 200 gives 6.7, and at 45 degrees
      // -round(4.74) = -5.
      double z = radiusX * y0 / x0;
      return (int) -Math.round(z * Math.sin(Math.toRadians(angleDeg)));
   }

   /**
    * Shared by setPaint and fillPieEdge, so top faces and rims switch to gradients under the same
    * conditions.
    */
   private static boolean useGradient(ExtGraphProperty egp) {
      // A raised border implies a gradient except for GIF images. The gradient flag forces it
      // on.
      return (egp.isRaisedBorder() && egp.getImageFormat() != GraphProperty.IMAGE_GIF) 
          || egp.isGradientColor();
   }
   
   /**
    * Colours come from the db argument rather than from this instance. The gradient runs from the
    * rectangle's corner (x, y) to its centre and repeats cyclically beyond that.
    */
   public static void setPaint(Graphics2D g, ExtGraphProperty egp, int x, int y, int width, int height, int colorIdx, DrawBase db) {
      if (useGradient(egp)) {
         Color c = db.getColor(colorIdx);
         
         Color color1 = c;
         Color color2 = c;
         
         // Colours whose packed RGB int is below this fixed threshold go from a twice-darkened
         // copy of the brighter shade to the brighter shade. All other colours go from the colour
         // itself to its brighter shade.
         if (c.getRGB() < -8355712) {
            color2 = c.brighter();
            color1 =  color2.darker().darker();
         } else {
            color2 = c.brighter();
            color1 = c;
         }
         
         g.setPaint(new GradientPaint(x, y, color1, x + width / 2, y + height / 2, color2, true));
      } else {
         db.setPaint(x, y, width, height, colorIdx, false);
      }
   }
   
   //画扇形外侧弧面，isBorder为true时画凸边的侧边
   private void fillPieEdge(int start, int xCenter, int pieRadiusX, int xCurMove, 
                            int yCenter, int pieRadiusY, int yCurMove, int pieDepth, int degree, int colorIdx, boolean isBorder) {
      // Builds the curved outer wall of one slice between the ellipse at yCenter and a second
      // ellipse. The second is the same ellipse pieDepth higher, or for a border strip a copy
      // narrowed by pieDepth on each side and shortened, with its top edge unchanged. Non-border
      // calls start at 180, so callers must ensure start + degree exceeds 180 or the sweep is not
      // positive.
      int sideEndx = 0, sideEndy = 0;
      int sideStartx = 0, sideStarty = 0;
      int sidetempStartx = 0, sidetempStarty = 0;
      int tempStart = start;
      if (!isBorder && start < 180) {//底部侧面只画180度以后的部分
         tempStart = 180;
      }      	
      Arc2D.Double base01 = new Arc2D.Double(xCenter - pieRadiusX + xCurMove, 
                                             yCenter - pieRadiusY + yCurMove,
                                             2 * pieRadiusX, 2 * pieRadiusY, 
                                             tempStart, start + degree - tempStart, 
                                             Arc2D.PIE);
      // base02 is the slice widened by one degree on each side. Only its endpoints are used, as
      // corners of the triangle polygon2.
      Arc2D.Double base02 = new Arc2D.Double(xCenter - pieRadiusX + xCurMove, 
                                             yCenter - pieRadiusY + yCurMove,
                                             2 * pieRadiusX, 2 * pieRadiusY, 
                                             tempStart - 1, start + degree - tempStart + 2, 
                                             Arc2D.PIE);
      Arc2D.Double base03 = null;
      if (isBorder) {
         base03 = new Arc2D.Double(xCenter - pieRadiusX + xCurMove + pieDepth, 
                                   yCenter - pieRadiusY + yCurMove - pieDepth + pieDepth, 
                                   2 * (pieRadiusX - pieDepth) - 1,
                                   2 * (pieRadiusY - pieDepth) - 1, 
                                   tempStart, start + degree - tempStart, 
                                   Arc2D.PIE);
      } else {
         base03 = new Arc2D.Double(xCenter - pieRadiusX + xCurMove, 
                                   yCenter - pieRadiusY + yCurMove - pieDepth,
                                   2 * pieRadiusX, 2 * pieRadiusY,
                                   tempStart, start + degree - tempStart, 
                                   Arc2D.PIE);
      }

      sideEndx = (int) (base01.getEndPoint().getX());
      sideStartx = (int) (base01.getStartPoint().getX());
      sideEndy = (int) (base01.getEndPoint().getY());
      sideStarty = (int) (base01.getStartPoint().getY());
      int[] arcPointX = new int[] {sideStartx, sideEndx,
                                   (int) (base03.getEndPoint().getX()),
                                   (int) (base03.getStartPoint().getX()) };

      int[] arcPointY = new int[] {sideStarty, sideEndy,
                                   (int) (base03.getEndPoint().getY()),
                                   (int) (base03.getStartPoint().getY()) };

      // polygon1 joins the bottom arc's endpoints to the second ellipse's endpoints. polygon2 is
      // the triangle from the centre to the widened endpoints.
      Polygon polygon1 = new Polygon(arcPointX, arcPointY, arcPointX.length);
      sidetempStartx = (int) (base02.getEndPoint().getX());
      sidetempStarty = (int) (base02.getEndPoint().getY());
      int[] arcPointX2 = new int[] {xCenter + xCurMove,
                                    (int) (base02.getStartPoint().getX()),
                                    sidetempStartx
                                   };

      int[] arcPointY2 = new int[] {yCenter + yCurMove,
                                    (int) (base02.getStartPoint().getY()),
                                    sidetempStarty
                                   };

      Polygon polygon2 = new Polygon(arcPointX2, arcPointY2, arcPointX2.length);
      Area dArea1 = new Area(base01);
      Area dArea2 = new Area(base03);
      Area dArea3 = new Area(polygon1);
      Area dArea4 = new Area(polygon2);
      // The bottom slice minus the triangle keeps the region along its curved edge. Adding the
      // second slice and the joining quad, then removing the second slice again, leaves only the
      // strip between the two arcs.
      dArea1.subtract(dArea4);
      dArea1.add(dArea2);
      dArea1.add(dArea3);
      dArea1.subtract(dArea2);

      Color c1;
      // The bottom rim is darkened twice under a gradient and once otherwise. The gradient runs
      // horizontally from just left of centre to the right edge and repeats; border strips end
      // three steps brighter.
      if (!isBorder && useGradient(egp)) {//底下内圈
        c1 = getColor(colorIdx).darker().darker();
      }else{
        c1 = getColor(colorIdx).darker();
      }
		
      if (useGradient(egp)) {
        Color c2;
        if (isBorder) {
        c2 = c1.brighter().brighter().brighter();
        } else {
          c2 = c1.brighter();
        }
        GradientPaint paint = new GradientPaint(
                                             (int) (xCenter - pieRadiusX * 0.2 + xCurMove),
                                             yCenter + yCurMove, c2, 
                                             xCenter + pieRadiusX + xCurMove,
                                             yCenter + yCurMove, 
                                             c1, 
                                             true);
        g.setPaint(paint);
      } else {
        g.setColor(c1);
      }

      g.fill(dArea1);
   }

   //画切面
   private void fillPieBand(int start, int xCenter, int pieRadiusX, int xCurMove, 
                            int yCenter, int pieRadiusY, int yCurMove, int pieDepth, int degree, int colorIdx) {
      // Fills the band between the bottom ellipse and the one pieDepth above it, over the part of
      // the slice before 180 degrees. It is called only when start is under 180, so the clipped
      // sweep stays positive.
      int sideEndx = 0, sideEndy = 0, sideStartx = 0, sideStarty = 0;
      Arc2D base1, base2;
      int tempEnd = start + degree;
      if (start + degree > 180) {
         tempEnd = 180;
      }

      base1 = new Arc2D.Double(xCenter - pieRadiusX + xCurMove, 
                               yCenter - pieRadiusY + yCurMove,
                               2 * pieRadiusX, 2 * pieRadiusY, 
                               start, tempEnd - start, 
                               Arc2D.PIE);
      base2 = new Arc2D.Double(xCenter - pieRadiusX + xCurMove, 
                               yCenter - pieRadiusY + yCurMove - pieDepth,
                               2 * pieRadiusX, 2 * pieRadiusY, 
                               start, tempEnd - start,
                               Arc2D.PIE);

      sideEndx = (int) (base1.getEndPoint().getX());
      sideStartx = (int) (base1.getStartPoint().getX());
      sideEndy = (int) (base1.getEndPoint().getY());
      sideStarty = (int) (base1.getStartPoint().getY());

      int[] arcPointX = new int[] {sideStartx, sideStartx, sideEndx, sideEndx };

      int[] arcPointY = new int[] {-pieDepth + sideStarty, sideStarty, sideEndy,
                                   -pieDepth + sideEndy };

      Polygon polygon1 = new Polygon(arcPointX, arcPointY, arcPointX.length);
      int[] arcPointX2 = new int[] {xCenter + xCurMove,
                                    sideStartx,
                                    sideEndx
                                   };

      int[] arcPointY2 = new int[] {yCenter + yCurMove - pieDepth,
                                    sideStarty - pieDepth, 
                                    sideEndy - pieDepth
                                   };

      Polygon polygon2 = new Polygon(arcPointX2, arcPointY2, arcPointX2.length);

      Area dArea1 = new Area(base1);
      Area dArea2 = new Area(base2);
      Area dArea3 = new Area(polygon1);
      Area dArea4 = new Area(polygon2);

      // The carving matches fillPieEdge: the upper slice without its centre triangle, joined with
      // the quad of vertical edges, with the bottom slice then removed.
      dArea2.subtract(dArea4);
      dArea2.add(dArea1);
      dArea2.add(dArea3);
      dArea2.subtract(dArea1);

      Color dataColor[] = new Color[1];

      g.setColor(Color.gray);
      g.fill(dArea2);

      dataColor[0] = this.getColor(colorIdx);

      g.setColor(dataColor[0]);
      g.fill(dArea2);

   }
   
   // 用前一分类的颜色填充扇形起始边靠外一侧的切面
   private void fillPrevSideWall(int bottomLeftEndX, 
                                 int bottomLeftEndY, 
                                 int xCenter, 
                                 int yCenter, 
                                 int xCurMove, 
                                 int yCurMove, 
                                 int pieDepth, 
                                 int colorIdx, 
                                 int topLeftEndX, 
                                 int topLeftEndY, 
                                 int border3D) {
      // Draws the face of the preceding slice along this slice's start edge. xCurMove and yCurMove
      // are subtracted back out, so the face sits at the unshifted position, in the gap the
      // exploded slice leaves.
      int xPoint[], yPoint[];
      //凸边时顶面与切面衔接处的偏移
      int touchedge = (int) Math.ceil(border3D / 2.0f);
      if (egp.isRaisedBorder()) {
         // With a raised border a fifth vertex is added at the inset top ellipse's point, and the
         // top centre is lifted by touchedge to meet the raised face.
         xPoint = new int[] {bottomLeftEndX - xCurMove, bottomLeftEndX - xCurMove, topLeftEndX - xCurMove, xCenter, xCenter };
         yPoint = new int[] {bottomLeftEndY - yCurMove, -pieDepth + bottomLeftEndY - yCurMove,
                             topLeftEndY - yCurMove, -pieDepth - touchedge + yCenter, yCenter};
      } else {
         xPoint = new int[] {bottomLeftEndX - xCurMove, bottomLeftEndX - xCurMove, xCenter, xCenter };
         yPoint = new int[] {bottomLeftEndY - yCurMove, -pieDepth + bottomLeftEndY - yCurMove,
                             -pieDepth + yCenter, yCenter};
      }
      
      Color c1;
      // Index 0 wraps around to the last category's colour, gp.catNum - 1.
      if (colorIdx == 0) {
         c1 = this.getColor(gp.catNum - 1).darker();
      } else {
         c1 = this.getColor(colorIdx - 1).darker();
      }      


      if (egp.isRaisedBorder()) {
         c1  = c1.darker();
      }
      g.setColor(c1);
      g.fillPolygon(xPoint, yPoint, xPoint.length);
      drawPolygon(xPoint, yPoint, xPoint.length, egp.getAxisColor(0));
   }

   // 填充扇形起始边的切面
   private void fillFrontSide(int bottomLeftEndX, 
                              int bottomLeftEndY, 
                              int xCenter, 
                              int yCenter, 
                              int xCurMove, 
                              int yCurMove, 
                              int pieDepth, 
                              int colorIdx, 
                              int topLeftEndX, 
                              int topLeftEndY, 
                              int border3D) {
      
      // Draws the slice's own face at the shifted position, darkened once, or twice with a raised
      // border. fillBackSide builds the same shape from the end point.
      int xPoint[], yPoint[];
      //凸边时顶面与切面衔接处的偏移
      int touchedge = border3D / 2;
      if (egp.isRaisedBorder()) {
         xPoint = new int[] {bottomLeftEndX, bottomLeftEndX, topLeftEndX, xCenter + xCurMove, xCenter + xCurMove };
         yPoint = new int[] {bottomLeftEndY, -pieDepth + bottomLeftEndY, topLeftEndY,
                             -pieDepth - touchedge + yCenter + yCurMove, yCenter + yCurMove };
         g.setColor(getColor(colorIdx).darker().darker());
      } else {
         xPoint = new int[] {bottomLeftEndX, bottomLeftEndX, xCenter + xCurMove, xCenter + xCurMove };
         yPoint = new int[] {bottomLeftEndY, -pieDepth + bottomLeftEndY, 
                             -pieDepth + yCenter + yCurMove, yCenter + yCurMove };
         g.setColor(getColor(colorIdx).darker());
      }
      g.fillPolygon(xPoint, yPoint, xPoint.length);
      drawPolygon(xPoint, yPoint, xPoint.length, egp.getAxisColor(0));
   }

   // 填充扇形终止边的切面
   private void fillBackSide(int bottomLeftEndX, 
                             int bottomLeftEndY, 
                             int xCenter, 
                             int yCenter, 
                             int xCurMove, 
                             int yCurMove, 
                             int pieDepth, 
                             int colorIdx, 
                             int topLeftEndX, 
                             int topLeftEndY, 
                             int border3D) {
      
      // Same polygon and colours as fillFrontSide, but fed the slice's end point instead of its
      // start point.
      int xPoint[], yPoint[];
      //凸边时顶面与切面衔接处的偏移
      int touchedge = border3D / 2;
      if (egp.isRaisedBorder()) {
         xPoint = new int[] {bottomLeftEndX, bottomLeftEndX, topLeftEndX, xCenter + xCurMove, xCenter + xCurMove };
         yPoint = new int[] {bottomLeftEndY, -pieDepth + bottomLeftEndY, topLeftEndY,
                             -pieDepth - touchedge + yCenter + yCurMove, yCenter + yCurMove };
         g.setColor(getColor(colorIdx).darker().darker());
      } else {
         xPoint = new int[] {bottomLeftEndX, bottomLeftEndX, xCenter + xCurMove, xCenter + xCurMove };
         yPoint = new int[] {bottomLeftEndY, -pieDepth + bottomLeftEndY, 
                             -pieDepth + yCenter + yCurMove, yCenter + yCurMove };
         g.setColor(getColor(colorIdx).darker());
      }
      g.fillPolygon(xPoint, yPoint, xPoint.length);
      drawPolygon(xPoint, yPoint, xPoint.length, egp.getAxisColor(0));
   }

   // 用后一分类的颜色填充扇形终止边靠外一侧的切面
   private void fillNextSideWall(int bottomLeftEndX, 
                                 int bottomLeftEndY, 
                                 int xCenter, 
                                 int yCenter, 
                                 int xCurMove, 
                                 int yCurMove, 
                                 int pieDepth, 
                                 int colorIdx, 
                                 int topLeftEndX, 
                                 int topLeftEndY, 
                                 int border3D) {
      // Mirrors fillPrevSideWall at the end edge: the face is drawn at the unshifted position in
      // the next category's colour.
      int xPoint[], yPoint[];
      //凸边时顶面与切面衔接处的偏移
      int touchedge = border3D / 2;
      if (egp.isRaisedBorder()) {
         xPoint = new int[] {bottomLeftEndX - xCurMove, bottomLeftEndX - xCurMove, topLeftEndX - xCurMove, xCenter, xCenter };
         yPoint = new int[] {bottomLeftEndY - yCurMove, -pieDepth + bottomLeftEndY - yCurMove,
                             topLeftEndY - yCurMove, -pieDepth - touchedge + yCenter, yCenter};
      } else {
         xPoint = new int[] {bottomLeftEndX - xCurMove, bottomLeftEndX - xCurMove, xCenter, xCenter };
         yPoint = new int[] {bottomLeftEndY - yCurMove, -pieDepth + bottomLeftEndY - yCurMove,
                             -pieDepth + yCenter, yCenter};
      }

      Color c1;
      // The last category wraps around to colour 0.
      if (colorIdx + 1 == gp.catNum) {
         c1 = this.getColor(0).darker();
      } else {
         c1 = this.getColor(colorIdx + 1).darker();
      }

      if (egp.isRaisedBorder()) {
         c1  = c1.darker();
      }
      g.setColor(c1);
      g.fillPolygon(xPoint, yPoint, xPoint.length);
      drawPolygon(xPoint, yPoint, xPoint.length, egp.getAxisColor(0));
   }
   
}
