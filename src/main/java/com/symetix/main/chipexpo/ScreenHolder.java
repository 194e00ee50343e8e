package com.symetix.main.chipexpo;

import java.util.ArrayList;

/**
 * Стек экранов для навигации назад.
 */
public class ScreenHolder {

  ArrayList<ModeData> arl = new ArrayList<ModeData>(100);
  int index = 0; // Указатель начинается с нуля и перемещается на добавленный
                 // пункт
  public boolean toastshowed=false;
  /**
   * Сколько осталось елементов в списке
   */
  public int elementsLeft(){
    return index;
  }
  /**
   * Смотрим предыдущий экран, если меньше двух, то возвращаем пустой
   */
  public ModeData GetScreenLight() {
    if (index < 2)
      return new ModeData(MyCModes.M_NULL);
    else {
      // Returns the most recently pushed entry and leaves index unchanged.
      return  arl.get(index-1);
    }
  }

  /**
   * Получить из стека экранов последний экран для перемещения
   */
  public ModeData GetScreen() {
    if (index < 2)
      return new ModeData(MyCModes.M_NULL);
    else {
      // Index points one past the current screen, so stepping back two lands on the previous one;
      // the next SetScreen then overwrites that slot.
      index--;
      index--;
      return  arl.get(index);
    }
  }

  public void SetScreen(MyCModes screenMode) {
    // Slots past index are reused rather than removed, so the list never shrinks.
    if (index >= arl.size()) {
      arl.add(new ModeData(screenMode));
    } else {
      arl.set(index, new ModeData(screenMode));
    }
    index++;
    checkandkill();
  }

  public void SetScreen(MyCModes screenMode, Object[] params) {
    if (index >= arl.size()) {
      arl.add(new ModeData(screenMode, params));
    } else {
      arl.set(index, new ModeData(screenMode, params));
    }
    index++;

    checkandkill();
  }

  /**
   * Проверяем не следует ли убить некоторые значения в списке
   */
  public void checkandkill(){
    // At 11 entries, slots 2..10 move down to 1..9, dropping slot 1 but keeping the root, and
    // index becomes 10.
    if(index>10){
      // сдвигаем элементы, оставляя корневой экран на месте
      for(int i=1;i<index-1;i++){
        arl.set(i,arl.get(i+1));
      }
      index=10;
    }
    toastshowed=false;
  }

  /**
   * Возвращаем в корень
   */
  public void cleartoroot() {
    index = 0;
  }

  public class ModeData {

    MyCModes mode;
    Object[] params;
    public boolean flag = false;
    public String filter = "";
    public int scroll=0;
    public int scroll2=0;
    
   
    public ModeData(){
      
    }
    public ModeData(MyCModes mode) {
      this.mode = mode;
    }

    public ModeData(MyCModes mode, Object[] params) {
      this.mode = mode;
      this.params = params;
    }
    

  }

}
