package ai.belmelor.core

import kotlinx.coroutines.Job

/**
 * Starts a chain with document capture. The returned ChainStep1 keeps the session typed so later
 * steps can add their own.
 */
fun ActivityChain.documentCapture(
    viewBuilder: Belmelor.DocumentCaptureLauncher.() -> Unit = {}
): ChainStep1<Belmelor.DocumentCaptureSession> =
    addDocumentCapture(viewBuilder).let { ChainStep1(it, this) }


/**
 * Запускает захват изображений документа
 *
 * @param viewBuilder функция для конфигурирования сессии
 * @return - объект для управления сессией захвата
 */
fun ActivityChain.photoCapture(
    viewBuilder: Belmelor.PhotoCaptureLauncher.() -> Unit = {}
): ChainStep1<Belmelor.DocumentCaptureSession> =
    addPhotoCapture(viewBuilder).let { ChainStep1(it, this) }

/**
 * Запускает захват изображений
 *
 * @param viewBuilder функция для конфигурирования сессии
 * @return - объект для управления сессией захвата
 */
fun ActivityChain.objectCapture(
    viewBuilder: Belmelor.ObjectCaptureLauncher.() -> Unit = {}
): ChainStep1<Belmelor.ObjectCaptureSession> =
    addObjectCapture(viewBuilder).let { ChainStep1(it, this) }

/**
 * Appends a second step. session1 is carried over so each session stays reachable with its own
 * type.
 */
fun <S1> ChainStep1<S1>.documentCapture(
    viewBuilder: Belmelor.DocumentCaptureLauncher.() -> Unit = {}
): ChainStep2<S1, Belmelor.DocumentCaptureSession> =
    chain.addDocumentCapture(viewBuilder).let { ChainStep2(session1, it, chain) }


/**
 * Запускает захват изображений документа
 *
 * @param viewBuilder функция для конфигурирования сессии
 * @return - объект для управления сессией захвата
 */
fun <S1> ChainStep1<S1>.photoCapture(
    viewBuilder: Belmelor.PhotoCaptureLauncher.() -> Unit = {}
): ChainStep2<S1, Belmelor.DocumentCaptureSession> =
    chain.addPhotoCapture(viewBuilder).let { ChainStep2(session1, it, chain) }

/**
 * Запускает захват изображений
 *
 * @param viewBuilder функция для конфигурирования сессии
 * @return - объект для управления сессией захвата
 */
fun <S1> ChainStep1<S1>.objectCapture(
    viewBuilder: Belmelor.ObjectCaptureLauncher.() -> Unit = {}
): ChainStep2<S1, Belmelor.ObjectCaptureSession> =
    chain.addObjectCapture(viewBuilder).let { ChainStep2(session1, it, chain) }


/**
 * Third step. ChainStep3 holds the sessions in the order the steps were added.
 */
fun <S1, S2> ChainStep2<S1, S2>.documentCapture(
    viewBuilder: Belmelor.DocumentCaptureLauncher.() -> Unit = {}
): ChainStep3<S1, S2, Belmelor.DocumentCaptureSession> =
    chain.addDocumentCapture(viewBuilder).let { ChainStep3(session1, session2, it, chain) }


/**
 * Запускает захват изображений документа
 *
 * @param viewBuilder функция для конфигурирования сессии
 * @return - объект для управления сессией захвата
 */
fun <S1, S2> ChainStep2<S1, S2>.photoCapture(
    viewBuilder: Belmelor.PhotoCaptureLauncher.() -> Unit = {}
): ChainStep3<S1, S2, Belmelor.DocumentCaptureSession> =
    chain.addPhotoCapture(viewBuilder).let { ChainStep3(session1, session2, it, chain) }

/**
 * Запускает захват изображений
 *
 * @param viewBuilder функция для конфигурирования сессии
 * @return - объект для управления сессией захвата
 */
fun <S1, S2> ChainStep2<S1, S2>.objectCapture(
    viewBuilder: Belmelor.ObjectCaptureLauncher.() -> Unit = {}
): ChainStep3<S1, S2, Belmelor.ObjectCaptureSession> =
    chain.addObjectCapture(viewBuilder).let { ChainStep3(session1, session2, it, chain) }


/**
 * Registers one document capture step with the chain and returns its session.
 */
fun ActivityChain.addDocumentCapture(viewBuilder: Belmelor.DocumentCaptureLauncher.() -> Unit): Belmelor.DocumentCaptureSession {
    // Set by the chain once the following step is registered; started after this step finishes
    var nextStepLaunch: (() -> Job)? = null

    val (session, launchAction) = sdk.launchDocumentCaptureSession(context, queueIds) {
        // Runs first so that any onFinish the caller sets is the one wrapped below, instead of
        // overwriting the wrapper.
        viewBuilder()

        // Held in a local because a lambda that read onFinish directly would call itself.
        val userOnFinish = onFinish
        onFinish = {
            userOnFinish()

            nextStepLaunch?.invoke()
        }
    }

    // If no later step sets the callback, nextStepLaunch stays null and finishing launches
    // nothing.
    registerStep(launchAction) { nextStepLaunch = it }

    return session
}

/**
 * Same flow as addDocumentCapture; photo capture also yields a DocumentCaptureSession.
 */
fun ActivityChain.addPhotoCapture(viewBuilder: Belmelor.PhotoCaptureLauncher.() -> Unit): Belmelor.DocumentCaptureSession {
    // Set by the chain once the following step is registered; started after this step finishes
    var nextStepLaunch: (() -> Job)? = null

    val (session, launchAction) = sdk.launchPhotoCaptureSession(context, queueIds) {
        viewBuilder()

        val userOnFinish = onFinish
        onFinish = {
            userOnFinish()

            nextStepLaunch?.invoke()
        }
    }

    registerStep(launchAction) { nextStepLaunch = it }

    return session
}
/**
 * Same flow as addDocumentCapture, but for object capture.
 */
fun ActivityChain.addObjectCapture(viewBuilder: Belmelor.ObjectCaptureLauncher.() -> Unit): Belmelor.ObjectCaptureSession {
    // Set by the chain once the following step is registered; started after this step finishes
    var nextStepLaunch: (() -> Job)? = null

    val (session, launchAction) = sdk.launchObjectCaptureSession(context, queueIds) {
        viewBuilder()

        val userOnFinish = onFinish
        onFinish = {
            userOnFinish()

            nextStepLaunch?.invoke()
        }
    }

    registerStep(launchAction) { nextStepLaunch = it }

    return session
}
