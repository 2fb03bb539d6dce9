package com.welnetra.mobile.model;

/**
 * Something that shows one stage; IStageClientUtils keeps it given today's stage.
 */
public interface IStageClient
{
	void setStage(Stage stage);

	Stage getStage();
}
