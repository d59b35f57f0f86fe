package com.calralix.cloud.mb;

/**
 * レコード適用時の処理が書かれているインターフェイス
 */
interface NCMBFieldOperation {
    /**
     * エンコードする
     * @return エンコードされた値
     */
    public Object encode();

    /**
     * 適用する値を渡して処理する
     *
     * @param oldValue 値
     * @param object NCMBObject
     * @param key　キー
     * @return 処理された値
     */
    public Object apply(Object oldValue, NCMBObject object, String key);

    /**
     * マージ
     *
     * @param previousOperation 前のオペレーション
     * @return マージされた結果
     */
    public NCMBFieldOperation merge(NCMBFieldOperation previousOperation);
}
