public interface Preloader {
  boolean initialized = initialize();

  static boolean initialize() {
    ResourceStore.warmUp();
    ResourceStore.warmUp();
    ResourceStore.warmUp();
    ResourceStore.warmUp();
    ResourceStore.warmUp();
    ResourceStore.warmUp();
    ResourceStore.warmUp();
    ResourceStore.warmUp();
    return true;
  }
}
