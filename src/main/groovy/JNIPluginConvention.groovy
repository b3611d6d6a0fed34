/**
 * Holds jni settings; jni { } runs its closure against this object.
 */
class JNIPluginConvention {

  def rootClassName = "JNI"
  def packageName = 'com.example.jni'

  def jni(Closure closure) {
    closure.delegate = this
    return  closure.call()
  }
}
