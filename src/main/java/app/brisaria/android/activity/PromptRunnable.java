package app.brisaria.android.activity;

class PromptRunnable implements Runnable {

  private String value;

  void setValue(String value) {
    this.value = value;
  }

  String getValue() {
    return this.value;
  }

  @Override
  public void run() {
    // A subclass overrides run() to act on the value; the base does nothing.
  }

}
