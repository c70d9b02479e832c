package jp.gartador.printemps.common.data;

/**
 * 画面キー（"WEB,url" など）に添える追加引数。
 */
public class ActionArgs {
}
